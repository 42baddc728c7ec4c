// Stand-in for the marketing SDK's data server, on DATA_STUB_PORT (default 4101), under /aiq-data:
// - GET /aiq-data?device&appId&userId&inapp&pushNotifications[&exitPush]&firstTime answers, on one
//   line of JSON, the in-app and inbox campaigns marketing-data/inapp.json lists for the app id,
//   with `exit-push` when asked;
// - POST /aiq-data/events keeps the events and profile changes posted, by user id;
// - GET /aiq-data/recommendations answers from marketing-data/recommendations.json by scenarioId
//   or model, 404 for one it doesn't have;
// - /aiq-data/assets/bell.png, a placeholder badge icon.
// GET /received[?userId=<id>] shows what it received, for tests and runs.
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.env.DATA_STUB_PORT || 4101);
const dataDir = path.join(__dirname, 'marketing-data');
const readData = (name) => JSON.parse(fs.readFileSync(path.join(dataDir, name), 'utf8'));
const requests = []; // { path, query }
const posts = [];    // bodies posted to /aiq-data/events

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

// Relative asset paths in the data files point at this server.
function absolute(value, host) {
  return JSON.parse(JSON.stringify(value).replace(/"\/aiq-data\/assets\//g, `"http://${host}/aiq-data/assets/`));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const query = Object.fromEntries(url.searchParams);
  if (url.pathname !== '/received') requests.push({ path: url.pathname, method: req.method, query });
  if (req.method === 'GET' && url.pathname === '/aiq-data') {
    const app = readData('inapp.json')[query.appId] || { campaigns: [] };
    const reply = { inapp: { campaigns: query.inapp === '1' ? absolute(app.campaigns, req.headers.host) : [] } };
    if (query.exitPush === '1' && app['exit-push']) reply['exit-push'] = app['exit-push'];
    send(res, 200, reply);
  } else if (req.method === 'POST' && url.pathname === '/aiq-data/events') {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      try {
        const batch = JSON.parse(body);
        posts.push(batch);
        console.log(`user ${batch.userId}: ${batch.events.length} events, profile ${JSON.stringify(batch.profile)}`);
        batch.events.forEach((e) => console.log(`  event ${e.eventName} ${JSON.stringify(e.parameters)}`));
        send(res, 200, { ok: true, received: batch.events.length });
      } catch (e) {
        send(res, 400, { ok: false, error: e.message });
      }
    });
  } else if (req.method === 'GET' && url.pathname === '/aiq-data/recommendations') {
    const data = readData('recommendations.json');
    const answer = query.scenarioId ? data.scenarios[query.scenarioId] : data.models[query.model];
    if (answer) send(res, 200, { ...answer, scenarioId: query.scenarioId, model: query.model, userId: query.userId });
    else send(res, 404, { error: 'no such scenario or model' });
  } else if (req.method === 'GET' && url.pathname === '/aiq-data/assets/bell.png') {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    res.end(fs.readFileSync(path.join(__dirname, 'assets', 'bell.png')));
  } else if (req.method === 'GET' && url.pathname === '/received') {
    const userId = url.searchParams.get('userId');
    send(res, 200, {
      requests: requests.filter((r) => !userId || r.query.userId === userId),
      posts: posts.filter((p) => !userId || String(p.userId) === userId),
    });
  } else {
    send(res, 404, { error: 'not found' });
  }
});

server.listen(port, () => console.log(`data stand-in listening on ${port}`));
