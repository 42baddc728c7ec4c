package com.minevel.aideal

import java.util.Observable

/** Configuration of badge for better UI/UX. */
class BadgeConfiguration : Observable() {

  /** Hide or display badge. */
  var allowsDisplay: Boolean = true
    set(value) {
      // Notifies only on a real change. notifyObservers does nothing unless setChanged was called
      // first.
      if(field != value) {
        field = value
        setChanged()
        notifyObservers()
      }
    }

  /** Position override to reposition badge. */
  var positionOverride: BadgePositionOverride = BadgePositionOverride.DEFAULT
    set(value) {
      // Custom has no value equality, so a new Custom with the same coordinates still notifies.
      if(field != value) {
        field = value
        setChanged()
        notifyObservers()
      }
    }
}
