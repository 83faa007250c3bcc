package model

/** Identifies a piece of work whose execution listeners are told about. */
class Event
