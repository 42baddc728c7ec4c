// Stand-in for the servers the coupon-campaign SDK talks to, on one port (STUB_PORT, default 4100):
// - the campaign API: GET /api/v1/<apikey>/config.json and /campaign.json from campaign-data/;
// - the campaign socket server: socket.io 2 on namespace /<apikey>; it answers `init` with the
//   uuid/usid/sid it issues (keeping those it was sent), records every event, acks those that ask,
//   and after an init on a page that is not cart_form or conversion sends `ReceiveCampaign` for the
//   first campaign its config lists, with a coupon code it makes;
// - the crash-report endpoint: POST /api/1/item/ keeps the report;
// - /assets/bell.png, a placeholder badge icon.
// GET /received[?key=<apikey>] shows what it received, for tests and runs.
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const port = Number(process.env.STUB_PORT || 4100);
const dataDir = path.join(__dirname, 'campaign-data');
const received = [];   // { key, event, data }
const crashReports = [];

function record(key, event, data) {
  received.push({ key, event, data });
  console.log(`[${key}] ${event} ${JSON.stringify(data)}`);
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(typeof body === 'string' ? body : JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let match;
  if (req.method === 'GET' && (match = url.pathname.match(/^\/api\/v1\/[^/]+\/(config|campaign)\.json$/))) {
    // Relative asset paths in the data files point at this server.
    const text = fs.readFileSync(path.join(dataDir, `${match[1]}.json`), 'utf8');
    send(res, 200, text.replace(/"\/assets\//g, `"http://${req.headers.host}/assets/`));
  } else if (req.method === 'GET' && url.pathname === '/assets/bell.png') {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    res.end(fs.readFileSync(path.join(__dirname, 'assets', 'bell.png')));
  } else if (req.method === 'POST' && url.pathname === '/api/1/item/') {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      try {
        const report = JSON.parse(body);
        crashReports.push(report);
        console.log(`crash report: ${report.data.body.message.body.split('\n')[0]}`);
        send(res, 200, { err: 0, result: { id: String(crashReports.length) } });
      } catch (e) {
        send(res, 400, { err: 1, message: e.message });
      }
    });
  } else if (req.method === 'GET' && url.pathname === '/received') {
    const key = url.searchParams.get('key');
    send(res, 200, {
      events: received.filter((e) => !key || e.key === key),
      crash_reports: crashReports.filter((r) => !key || r.data.body.custom.apikey === key),
    });
  } else {
    send(res, 404, { error: 'not found' });
  }
});

const io = require('socket.io')(server);
const config = JSON.parse(fs.readFileSync(path.join(dataDir, 'config.json'), 'utf8'));
const firstCampaign = Object.values(config.campaign_objects_by_element_id)[0];
const newId = () => crypto.randomBytes(8).toString('hex');

io.of(/^\/[\w-]+$/).on('connection', (socket) => {
  const key = socket.nsp.name.slice(1);
  record(key, 'connect', null);
  socket.on('disconnect', () => record(key, 'disconnect', null));
  socket.on('init', (data, ack) => {
    record(key, 'init', data);
    const reply = { uuid: data.uuid || newId(), usid: data.usid || newId(), sid: newId() };
    if (ack) ack(reply);
    const pageTypes = data.page_types || [];
    if (!pageTypes.includes('cart_form') && !pageTypes.includes('conversion')) {
      socket.emit('ReceiveCampaign', {
        element_id: firstCampaign.element_id,
        campaign_id: firstCampaign.campaign_id,
        coupon_code: `AID-${newId().slice(0, 6).toUpperCase()}`,
      });
    }
  });
  socket.use(([event, data, ack], next) => {
    if (event !== 'init') {
      record(key, event, data);
      if (typeof ack === 'function') ack({ event, received: true });
    }
    next();
  });
});

server.listen(port, () => console.log(`campaign stand-in listening on ${port}`));
