package com.briridor.common.database.impl;

import app.events.Event;

import java.util.List;

/**
 * Operations on stored Event rows; EventDaoImpl implements it and the database builds it lazily.
 */
public interface EventDao {

  void insertEvent(Event event);

  void deleteEventsBefore(long end);

  void deleteEventsOfType(int eventType);

  void deleteAllEvents();

  Integer countEvents(int type, String assetId);

  List<Event> getEventsInRange(int start, int end);

  List<Event> getEventsOfType(int eventType);

  List<Event> findEvents(int type, String assetId, long timestamp);
}
