/*
 * Persists event and timeline records for each mydlinkId in a SQLite database built by the nested
 * EventDbHelper, which creates two event tables and two timeline tables chosen by an isLocal flag.
 * The insert methods validate each item and look up a row with the same id and time. They then
 * insert, update or skip it. The query methods build a WHERE clause from the id and an optional
 * time point or range, then map cursor columns back to items by their position in eventColumns or
 * timelineColumns. Most methods fetch the writable database themselves and close it before
 * returning.
 */
package eventdb;

import app.log.AppLog;
import app.model.SessionRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventDatabase{

    /**
     * Projection for event queries, read by position: 1 is MydlinkID, 2 DeviceID, 3 source, 4
     * devicename, 5 policy, 6 timestamp, 7 thumbnail and 10 tlocalpath. Reordering this array
     * breaks queryEvents, queryLastEventTime and removeOldEventsIn.
     */
    final String[] eventColumns = {
            EventDbHelper._ID,
            EventDbHelper.COLUMN_MYDLINKID,
            EventDbHelper.COLUMN_DEVICEID,
            EventDbHelper.COLUMN_DETAIL,
            EventDbHelper.COLUMN_DEVICENAME,
            EventDbHelper.COLUMN_POLICY,
            EventDbHelper.COLUMN_TIME,
            EventDbHelper.COLUMN_THUMBNAIL,
            EventDbHelper.COLUMN_CLIP,
            EventDbHelper.COLUMN_SNAPSHOTS,
            EventDbHelper.COLUMN_TLOCALPATH,
    };


    /**
     * Projection for timeline queries, read by position: 1 is the id, 2 the start stamp and 3 the
     * end stamp, as getTimelines and queryLastTimelineTime expect.
     */
    final String[] timelineColumns = {
            EventDbHelper._ID,
            EventDbHelper.COLUMN_TIMELINE_MYDLINKID,
            EventDbHelper.COLUMN_TIMELINE_STARTTIME,
            EventDbHelper.COLUMN_TIMELINE_ENDTIME,
    };

    /**
     * Built by the constructor and shared by every method; each getWritableDatabase call goes
     * through it.
     */
    EventDbHelper dbHelper;
    String separator = "__;__";

    /**
     * An event is storable only when it has a non-empty mydlinkId and a non-null SessionRecord.
     * That record needs a non-null event name, which fills the not-null devicename column, and a
     * start time of zero or more.
     */
    private boolean isValidEvent(EventItem item) {
        if (item.getMydlinkId() != null) {
            SessionRecord eventUser = item.getDeviceInfo();
            if (eventUser!=null &&
                    eventUser.getEventName()!=null &&
                    item.getMydlinkId().length()>0 &&
                    eventUser.getStartTime() >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A timeline is valid when its id is non-empty, both stamps are positive and the end is
     * strictly after the start; for example, start 100 with end 100 fails, while start 100 with
     * end 101 passes.
     */
    private boolean isValidTimeline(TimelineItem item) {
        boolean bValid = false;

        if (item == null) { return bValid;}

        // The do-while(false) lets each failed check break straight to the return with bValid
        // still false.
        do {
            String strMydlinkId = item.getMydlinkId();
            if (strMydlinkId == null || strMydlinkId.length() <= 0) {
                break;
            }

            long startTime = item.getStartTime();
            long endTime = item.getEndTime();
            if (startTime <= 0 || endTime <= 0) {
                break;
            }

            if (endTime > startTime) {
                bValid = true;
            }

        } while (false);


        return bValid;
    }

    /**
     * Only builds the helper; no database file is opened until a method calls getWritableDatabase.
     */
    public EventDatabase(Context context){
        dbHelper = new EventDbHelper(context);
    }

    public void close(){
        dbHelper.close();
    }

    /** Opens the store before a device's queries; close(String) ends them. */
    public void open(String mydlinkId, boolean isLocal) {
        // Both arguments are ignored. Getting the writable database creates the file or runs
        // onCreate or onUpgrade on first use.
        dbHelper.getWritableDatabase();
    }

    /**
     * The id is ignored; this closes the shared helper's database.
     */
    public void close(String mydlinkId) {
        close();
    }

    /**
     * Inserts with overwrite on into the table that getEventTable(false) selects, LocalEventInfo.
     */
    public boolean saveEvents(List list) {
        return insertEvents(list, false, true);
    }

    /**
     * For each valid item, looks for a row with the same mydlinkId and timestamp. If one exists,
     * it is updated by its _ID when overwrite is true and left alone otherwise; if none exists, a
     * new row is inserted. Returns false for a null list or an unavailable database. Otherwise the
     * result reflects only the last item that reached the lookup: false if it was skipped as a
     * duplicate or its insert returned -1. Items dropped by validation leave the result unchanged,
     * so a list of only invalid items returns true.
     */
    public boolean insertEvents(List list, boolean isLocal, boolean overwrite) {
        if (list == null) {
            return false;
        }

        SQLiteDatabase sqliteDatabase;
        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }

        if ( null == sqliteDatabase) {return false;}

        String table = getEventTable(isLocal);
        // One ContentValues is reused for every item and cleared first, so values from one event
        // never carry into the next.
        ContentValues eventValues = new ContentValues();
        long newRowId = 0;

        Iterator<EventItem> iterator = list.iterator();
        while ( iterator.hasNext() ) {

            EventItem event = iterator.next();

            // The do-while(false) lets an invalid item break to the next iteration without leaving
            // the while loop.
            do {
                if (!isValidEvent(event)) { break; }

                SessionRecord item = event.getDeviceInfo();
                eventValues.clear();
                eventValues.put(EventDbHelper.COLUMN_MYDLINKID, event.getMydlinkId());

                try {
                    // The retry count is saved as text in the not-null DeviceID column;
                    // queryEvents parses it back with Integer.parseInt.
                    eventValues.put(EventDbHelper.COLUMN_DEVICEID, String.valueOf(item.getRetryCount()));
                } catch (Exception e) {}
                // Field mapping: event name goes to devicename, user id to policy, start time to
                // timestamp and screen name to source. queryEvents reverses exactly this mapping.
                eventValues.put(EventDbHelper.COLUMN_DEVICENAME, item.getEventName());
                eventValues.put(EventDbHelper.COLUMN_POLICY, item.getUserId());
                eventValues.put(EventDbHelper.COLUMN_TIME, item.getStartTime());
                eventValues.put(EventDbHelper.COLUMN_DETAIL, item.getScreenName());
                eventValues.put(EventDbHelper.COLUMN_THUMBNAIL, event.getThumbnail());
                eventValues.put(EventDbHelper.COLUMN_TLOCALPATH, event.getLocalPath());


                // Duplicates are keyed on mydlinkId plus timestamp. The id is bound as an argument
                // while the time is written into the clause, so a start time of 5000 gives
                // MydlinkID = ? AND timestamp = '5000'.
                String selection = EventDbHelper.COLUMN_MYDLINKID + " = ? AND "
                        + EventDbHelper.COLUMN_TIME + " = '" + item.getStartTime() + "'";

                try {
                  // The cursor only decides between update and insert; its column 0 is the _ID of
                  // a matching row.
                  Cursor  cursor = sqliteDatabase.query(table, eventColumns, selection, new String[]{event.getMydlinkId()}, null, null, null);
                  if (cursor.getCount() > 0) {
                      if (overwrite) {
                          // Set to -1 first, so if update throws, the swallowed exception leaves
                          // this item counted as failed.
                          newRowId = -1;
                          AppLog.log("DatabaseCtrl", "addEventList", String.format("======Database== Overwrite === mydlinkid=%s  time=%d", event.getMydlinkId(), item.getStartTime()));
                          // Only the first matching row is updated, using its _ID from column 0.
                          cursor.moveToFirst();
                          newRowId = sqliteDatabase.update(table, eventValues, EventDbHelper._ID + " = '" + cursor.getInt(0) + "'", null);
                      } else {
                          newRowId = -1;
                      }
                  } else {
                      AppLog.log("DatabaseCtrl", "addEventList", String.format("======Database== insert === mydlinkid=%s  time=%d", event.getMydlinkId(), item.getStartTime()));
                      newRowId = sqliteDatabase.insert(table, null, eventValues);
                  }
                  cursor.close();
                } catch(Exception e) {
                }
            } while (false);
        }

        // Closed once after the loop; the next call to getWritableDatabase reopens it.
        sqliteDatabase.close();

        if (newRowId == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same insert-or-update flow as insertEvents, keyed on mydlinkId plus both start and end
     * stamps. A timeline whose end changes is therefore stored as a new row instead of updating
     * the old one. The return value likewise reflects only the last item that reached the lookup.
     */
    public boolean insertTimelines(List list, boolean isLocal, boolean overwrite) {
        if (list == null) {
            return false;
        }

        SQLiteDatabase sqliteDatabase;
        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }

        if ( null == sqliteDatabase) {return false;}

        // getTimelineTable maps true to TimelineInfo and false to LocalTimelineInfo.
        String table = getTimelineTable(isLocal);
        ContentValues eventValues = new ContentValues();
        long newRowId = 0;

        Iterator<TimelineItem> iterator = list.iterator();
        while ( iterator.hasNext() ) {

            TimelineItem item = iterator.next();

            do {
                if (!isValidTimeline(item)) { break; }

                eventValues.clear();
                eventValues.put(EventDbHelper.COLUMN_TIMELINE_MYDLINKID, item.getMydlinkId());
                eventValues.put(EventDbHelper.COLUMN_TIMELINE_STARTTIME, item.getStartTime());
                eventValues.put(EventDbHelper.COLUMN_TIMELINE_ENDTIME, item.getEndTime());


                String selection = EventDbHelper.COLUMN_TIMELINE_MYDLINKID + " = ? AND "
                        + EventDbHelper.COLUMN_TIMELINE_STARTTIME + " = '" + item.getStartTime() + "' AND "
                        + EventDbHelper.COLUMN_TIMELINE_ENDTIME + " = '" + item.getEndTime() + "'";

                try {
                    Cursor cursor = sqliteDatabase.query(table, timelineColumns, selection, new String[]{item.getMydlinkId()}, null, null, null);
                    if (cursor.getCount() > 0) {
                        if (overwrite) {
                            newRowId = -1;
                            AppLog.log("DatabaseCtrl", "addTimelineList", String.format("======Database== Overwrite === mydlinkid=%s  start=%d end=%d", item.getMydlinkId(), item.getStartTime(), item.getEndTime()));
                            cursor.moveToFirst();
                            newRowId = sqliteDatabase.update(table, eventValues, EventDbHelper._ID + " = '" + cursor.getInt(0) + "'", null);
                        } else {
                            newRowId = -1;
                        }
                    } else {
                        AppLog.log("DatabaseCtrl", "addTimelineList", String.format("======Database== Insert === mydlinkid=%s  start=%d end=%d", item.getMydlinkId(), item.getStartTime(), item.getEndTime()));
                        newRowId = sqliteDatabase.insert(table, null, eventValues);
                    }
                    cursor.close();
                } catch (Exception e) {
                }
            } while (false);
        }

        sqliteDatabase.close();

        if (newRowId == -1) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Reads from the table that getEventTable(false) selects, LocalEventInfo.
     */
    public List getEvents(String strmydlinkId, long startTime, long endTime) {
        return queryEvents(strmydlinkId, startTime, endTime, false);
    }

    /**
     * Returns matching events newest first. An unavailable database, a null id or a failed query
     * yields an empty list, never null.
     */
    public List queryEvents(String strmydlinkId, long startTime, long endTime, boolean isLocal) {
        List list = new ArrayList();
        String selectionArgs = "";
        String[] whereArgs = null;

        SQLiteDatabase sqliteDatabase;
        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return list;
        }

        if ( null == sqliteDatabase) {return list;}

        if (strmydlinkId == null) { return list;}

        // An empty id drops the id filter, leaving whereArgs null so no argument is bound to the
        // clause.
        if ( strmydlinkId.length() > 0) {
            selectionArgs += EventDbHelper.COLUMN_MYDLINKID + " = ?";
            whereArgs = new String[]{strmydlinkId};
        }

        // A non-zero start equal to end selects that exact timestamp. Otherwise any non-zero bound
        // selects start through end inclusive, so 1000 and 2000 give timestamp >= 1000 AND
        // timestamp <= 2000. Both zero add no time filter; with an empty id as well, the clause
        // stays empty and every row is returned.
        if (startTime != 0 && startTime == endTime) {
            // The AND joiner is needed only when the id clause was written first.
            if (strmydlinkId.length() > 0) {
                selectionArgs += " AND ";
            }
            selectionArgs += EventDbHelper.COLUMN_TIME + " = " + startTime;
        } else if (startTime != 0 || endTime != 0) {
            if (strmydlinkId.length() > 0) {
                selectionArgs += " AND ";
            }
            selectionArgs += EventDbHelper.COLUMN_TIME + " >= " + startTime;
            selectionArgs += " AND " + EventDbHelper.COLUMN_TIME + " <= " + endTime;
        }
        AppLog.log("DatabaseCtrl", "getEventList", String.format("======Database===== where=%s", selectionArgs));
        Cursor cursor;
        try {
            // Sorting by timestamp DESC puts the newest event first.
            cursor = sqliteDatabase.query(getEventTable(isLocal), eventColumns, selectionArgs, whereArgs, null, null, EventDbHelper.COLUMN_TIME + " DESC");
        } catch (Exception e) {
            sqliteDatabase.close();
            return list;
        }

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                EventItem item = new EventItem();
                SessionRecord device = new SessionRecord();
                // These fields are set in order inside one try. If parseInt fails on the DeviceID
                // text, the screen name, event name, user id and start time stay at SessionRecord
                // defaults, while the mydlinkId is already set.
                try {
                    item.setMydlinkId(cursor.getString(1));
                    device.setRetryCount(Integer.parseInt(cursor.getString(2)));
                    device.setScreenName(cursor.getString(3));
                    device.setEventName(cursor.getString(4));
                    device.setUserId(cursor.getString(5));
                    device.setStartTime(cursor.getLong(6));
                } catch(Exception e) {}
                item.setDeviceInfo(device);
                // Thumbnail and local path are read outside the try, from positions 7 and 10 of
                // eventColumns.
                item.setThumbnail(cursor.getString(7));
                item.setLocalPath(cursor.getString(10));
                AppLog.log("DatabaseCtrl", "getEventList", String.format("======Database==getEventList=== mydlinkid=%s  id=%d  source=%s  name=%s  policy=%s  time=%d  path=%s",
                        item.getMydlinkId(), device.getRetryCount(), device.getScreenName(), device.getEventName(), device.getUserId(), device.getStartTime(), item.getThumbnail()));
                list.add(item);
                cursor.moveToNext();
            }
        }
        // Both cursor and database are closed before returning, so later calls reopen the
        // database.
        cursor.close();
        sqliteDatabase.close();

        return list;
    }

    /**
     * True selects EventInfo and false selects LocalEventInfo; every event read, write and delete
     * in this class goes through this mapping.
     */
    public String getEventTable(boolean isLocal) {
        return isLocal ? EventDbHelper.TABLE_EVENTINFO : EventDbHelper.TABLE_LOCALEVENTINFO;
    }

    public long getLastEventTime(String mydlinkid) {
        return getLastEventTimeOf(mydlinkid, false);
    }

    /* return last event time */
    public long getLastEventTimeOf(String strmydlinkid, boolean bIsLocal) {
        // Passes ascending=false, so the newest timestamp comes back, or 0 when the id has no
        // events.
        long nLastTime = queryLastEventTime(strmydlinkid, false, bIsLocal);
        AppLog.log("DatabaseCtrl", "getLastTime", String.format("======Database==getlastime=== nLastTime=%d", nLastTime));
        return nLastTime;
    }

    /**
     * Returns the timestamp (column 6) of the first row for the id ordered by time: the latest
     * when ascending is false, the earliest when true. A null or empty id, an unavailable
     * database, a failed query or no rows gives 0.
     */
    public long queryLastEventTime(String ymydlinkId, boolean ascending, boolean isLocal) {
        long nLastTime = 0;

        SQLiteDatabase sqliteDatabase;

        if (ymydlinkId == null || ymydlinkId.length() == 0) {return  nLastTime; }

        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return nLastTime;
        }

        if ( null == sqliteDatabase) {return nLastTime;}

        String sortOrder = ascending
                ? EventDbHelper.COLUMN_TIME + " ASC"
                : EventDbHelper.COLUMN_TIME + " DESC";

        String where = EventDbHelper.COLUMN_MYDLINKID + " = ?";
        AppLog.log("DatabaseCtrl", "getTime", String.format("======Database==getlastime=== where=%s", where));
        Cursor cursor;
        try {
            cursor = sqliteDatabase.query(getEventTable(isLocal), eventColumns, where, new String[]{ymydlinkId}, null, null, sortOrder);
        } catch (Exception e) {
            sqliteDatabase.close();
            return nLastTime;
        }

        if ( cursor.getCount() > 0) {
            cursor.moveToFirst();
            nLastTime = cursor.getLong(6);
        }
        cursor.close();
        return nLastTime;
    }

    /**
     * Asks queryLastTimelineTime for descending order, which yields the largest end stamp for the
     * id, or 0 when none exists.
     */
    public long getLastTimelineTime(String strmydlinkId, boolean isLocal) {
        long nLastTime = 0;

        nLastTime = queryLastTimelineTime(strmydlinkId, false, isLocal);
        AppLog.log("DatabaseCtrl", "getTimelineLastTime", String.format("======Database==getTimelineLastTime=== nLastTime=%d", nLastTime));

        return nLastTime;
    }


    /**
     * Returns timelines newest first by start stamp. The id and time filters follow queryEvents,
     * but the point or range is matched against StartTimeStamp only. A timeline that begins before
     * startTime is therefore excluded even if it ends inside the range.
     */
    public List getTimelines(String mydlinkId, long startTime, long endTime, boolean isLocal) {
        List list = new ArrayList();
        String selectionArgs = "";
        String[] whereArgs = null;

        SQLiteDatabase sqliteDatabase;
        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return list;
        }

        if ( null == sqliteDatabase) {return list;}

        if (mydlinkId == null) { return list;}

        if ( mydlinkId.length() > 0) {
            selectionArgs += EventDbHelper.COLUMN_TIMELINE_MYDLINKID + " = ?";
            whereArgs = new String[]{mydlinkId};
        }

        if (startTime != 0 && startTime == endTime) {
            if (mydlinkId.length() > 0) {
                selectionArgs += " AND ";
            }
            selectionArgs += EventDbHelper.COLUMN_TIMELINE_STARTTIME + " = " + startTime;
        } else if (startTime != 0 || endTime != 0) {
            if (mydlinkId.length() > 0) {
                selectionArgs += " AND ";
            }
            selectionArgs += EventDbHelper.COLUMN_TIMELINE_STARTTIME + " >= " + startTime;
            selectionArgs += " AND " + EventDbHelper.COLUMN_TIMELINE_STARTTIME + " <= " + endTime;
        }
        AppLog.log("DatabaseCtrl", "getTimelineList", String.format("======Database===== where=%s", selectionArgs));
        Cursor cursor;
        try {
            cursor = sqliteDatabase.query(getTimelineTable(isLocal), timelineColumns, selectionArgs, whereArgs, null, null, EventDbHelper.COLUMN_TIMELINE_STARTTIME + " DESC");
        } catch (Exception e) {
            sqliteDatabase.close();
            return list;
        }

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                TimelineItem item = new TimelineItem();
                // A failed getter leaves the fields after it at the TimelineItem defaults.
                try {
                    item.setMydlinkId(cursor.getString(1));
                    item.setStartTime(cursor.getLong(2));
                    item.setEndTime(cursor.getLong(3));
                } catch(Exception e) {}

                AppLog.log("DatabaseCtrl", "getTimelineList", String.format("======Database==getTimelineList=== mydlinkid=%s  starttime=%d  endtime=%d ",
                        item.getMydlinkId(), item.getStartTime(), item.getEndTime()));
                list.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        sqliteDatabase.close();

        return list;
    }


    /**
     * True selects TimelineInfo and false selects LocalTimelineInfo, the same pattern as
     * getEventTable.
     */
    public String getTimelineTable(boolean isLocal) {
        return isLocal ? EventDbHelper.TABLE_TIMELINEINFO : EventDbHelper.TABLE_LOCALTIMELINEINFO;
    }

    /**
     * The two orders sort on different columns. Ascending sorts by start and returns the smallest
     * start stamp (column 2); descending sorts by end and returns the largest end stamp (column
     * 3). For spans 10–20 and 15–30, that is 10 ascending and 30 descending. No rows, a null or
     * empty id, or a failed query gives 0.
     */
    public long queryLastTimelineTime(String strMydlinkId, boolean ascending, boolean isLocal) {
        long nLastTime = 0;

        SQLiteDatabase sqliteDatabase;

        if (strMydlinkId == null || strMydlinkId.length() == 0) {return  nLastTime; }

        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return nLastTime;
        }

        if ( null == sqliteDatabase) {return nLastTime;}

        String sortOrder = ascending
                ? EventDbHelper.COLUMN_TIMELINE_STARTTIME + " ASC"
                : EventDbHelper.COLUMN_TIMELINE_ENDTIME + " DESC";

        String where = EventDbHelper.COLUMN_TIMELINE_MYDLINKID + " = ?";
        AppLog.log("DatabaseCtrl", "getTimelineTime", String.format("======Database==getTimelineTime=== where=%s", where));
        Cursor cursor;
        try {
            cursor = sqliteDatabase.query(getTimelineTable(isLocal), timelineColumns, where, new String[]{strMydlinkId}, null, null, sortOrder);
        } catch (Exception e) {
            sqliteDatabase.close();
            return nLastTime;
        }

        if ( cursor.getCount() > 0) {
            cursor.moveToFirst();

            if (ascending == true) {
                nLastTime = cursor.getLong(2);
            } else {
                nLastTime = cursor.getLong(3);
            }
        }
        cursor.close();

        AppLog.log("DatabaseCtrl", "getTimelineTime", String.format("======Database==getTimelineTime=== nLastTime=%d", nLastTime));

        return nLastTime;
    }

    /* Remove designated event info */
    public boolean removeEvents(String mydlinkId, long startTime, long endTime, boolean isLocal) {
        String selectionArgs = "";
        SQLiteDatabase sqliteDatabase;
        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }

        if ( null == sqliteDatabase) {return false;}

        // A non-empty id is required, so every delete here is limited to one id.
        if (mydlinkId == null || mydlinkId.length() == 0) { return false;}

        selectionArgs = EventDbHelper.COLUMN_MYDLINKID + " = ?";

        // Same time filter as queryEvents; with both times 0, every event row for the id is
        // deleted.
        if (startTime != 0 && startTime == endTime) {
            selectionArgs += " AND " + EventDbHelper.COLUMN_TIME + " = " + startTime;
        } else if (startTime != 0 || endTime != 0) {
            selectionArgs += " AND " + EventDbHelper.COLUMN_TIME + " >= " + startTime;
            selectionArgs += " AND " + EventDbHelper.COLUMN_TIME + " <= " + endTime;
        }
        AppLog.log("DatabaseCtrl", "removeEventList", String.format("======Database=== removeEventList == where=%s", selectionArgs));
        int result;
        try {
           result = sqliteDatabase.delete(getEventTable(isLocal), selectionArgs, new String[]{mydlinkId});
        } catch(Exception e) {
            sqliteDatabase.close();
            return false;
        }

        sqliteDatabase.close();
        // delete returns the number of rows removed, so zero matches still report true; false
        // comes only from the early checks or an exception.
        if (result != -1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Works on the table that getEventTable(false) selects, LocalEventInfo.
     */
    public boolean removeOldEvents(String strMydlinkId, int age) {
        return removeOldEventsIn(strMydlinkId, age, false);
    }

    /**
     * Deletes the tlocalpath files of events at least age days old, then their rows. Returns false
     * for a null or empty id, an age of 0, an unavailable database or a failed delete.
     */
    public boolean removeOldEventsIn(String strMydlinkId, int age, boolean isLocalNVR) {
        String selectionArgs = "";
        SQLiteDatabase sqliteDatabase;

        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }

        if ( null == sqliteDatabase) {return false;}

        if (strMydlinkId == null || strMydlinkId.length() == 0 || age == 0) {
            return false;
        }

        selectionArgs = EventDbHelper.COLUMN_MYDLINKID + " = ?";
        // The cutoff is now minus age days in milliseconds, with 24L making the product a long so
        // large ages do not overflow int. Age 7 subtracts 604,800,000 ms, and rows whose timestamp
        // is at or before the cutoff match.
        selectionArgs += " AND " + EventDbHelper.COLUMN_TIME + " <= " + (System.currentTimeMillis() - age * 24L * 60 * 60 * 1000);
        AppLog.log("DatabaseCtrl", "removeOldEventList", String.format("======Database=== removeOldEventList == where=%s", selectionArgs));

        // Delete corresponding files of old events
        Cursor cursor = null;
        // This query must run before the delete below, since the paths are read from the rows that
        // delete removes. Any exception here, such as new File on a null path, ends the file loop,
        // but the row delete still runs.
        try {
            cursor = sqliteDatabase.query(getEventTable(isLocalNVR), eventColumns, selectionArgs, new String[]{strMydlinkId}, null, null, EventDbHelper.COLUMN_TIME + " DESC");

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String path = cursor.getString(10);
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {}

        if (cursor != null) {
            cursor.close();
        }


        int result;

        try {
            /* Delete records of old events from database */
            result = sqliteDatabase.delete(getEventTable(isLocalNVR), selectionArgs, new String[]{strMydlinkId});
        } catch(Exception e) {
            sqliteDatabase.close();
            return false;
        }

        sqliteDatabase.close();
        if (result != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes timeline rows for the id whose start stamp is at least age days old, using the same
     * millisecond cutoff as removeOldEventsIn; no files are touched. An age of 0 or a missing id
     * returns false.
     */
    public boolean removeOldTimelines(String strMydlinkId, int age, boolean isLocalNVR) {
        String selectionArgs = "";
        SQLiteDatabase sqliteDatabase;

        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }

        if ( null == sqliteDatabase) {return false;}

        if (strMydlinkId == null || strMydlinkId.length() == 0 || age == 0) {
            return false;
        }

        selectionArgs = EventDbHelper.COLUMN_TIMELINE_MYDLINKID + " = ?";
        selectionArgs += " AND " + EventDbHelper.COLUMN_TIMELINE_STARTTIME + " <= " + (System.currentTimeMillis() - age * 24L * 60 * 60 * 1000);
        AppLog.log("DatabaseCtrl", "removeOldTimelineList", String.format("======Database=== removeOldTimelineList == where=%s", selectionArgs));

        /* Delete records of old timelines from database */
        int result;
        try {
            result = sqliteDatabase.delete(getTimelineTable(isLocalNVR), selectionArgs, new String[]{strMydlinkId});
        } catch (Exception e) {
            sqliteDatabase.close();
            return false;
        }

        sqliteDatabase.close();
        if (result != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Timeline counterpart of removeEvents. The point or range is matched on StartTimeStamp, and
     * both times 0 delete every timeline row for the id.
     */
    public boolean removeTimelines(String mydlinkId, long startTime, long endTime, boolean isLocal) {
        String selectionArgs = "";
        SQLiteDatabase sqliteDatabase;
        try {
            sqliteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }

        if ( null == sqliteDatabase) {return false;}

        if (mydlinkId == null || mydlinkId.length() == 0) { return false;}

        selectionArgs = EventDbHelper.COLUMN_TIMELINE_MYDLINKID + " = ?";

        if (startTime != 0 && startTime == endTime) {
            selectionArgs += " AND " + EventDbHelper.COLUMN_TIMELINE_STARTTIME + " = " + startTime;
        } else if (startTime != 0 || endTime != 0) {
            selectionArgs += " AND " + EventDbHelper.COLUMN_TIMELINE_STARTTIME + " >= " + startTime;
            selectionArgs += " AND " + EventDbHelper.COLUMN_TIMELINE_STARTTIME + " <= " + endTime;
        }
        AppLog.log("DatabaseCtrl", "removeTimelineList", String.format("======Database=== removeTimelineList == where=%s", selectionArgs));
        int result;
        try {
            result = sqliteDatabase.delete(getTimelineTable(isLocal), selectionArgs, new String[]{mydlinkId});
        } catch (Exception e) {
            sqliteDatabase.close();
            return false;
        }

        sqliteDatabase.close();
        if (result != -1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Creates and versions the SQLite file named by DATABASE_NAME; its constructor is private, so
     * only EventDatabase creates it.
     */
    public static class EventDbHelper extends SQLiteOpenHelper {
        /**
         * Any change to this number makes onUpgrade drop and recreate all four tables, losing
         * stored rows.
         */
        public static final int DATABASE_VERSION = 2;
        public static final String DATABASE_NAME = "EventDB1";


        public static final String TABLE_EVENTINFO = "EventInfo";
        public static final String TABLE_LOCALEVENTINFO = "LocalEventInfo";
        // EventInfo
        // Columns
        private static final String _ID = BaseColumns._ID;
        private static final String COLUMN_MYDLINKID = "MydlinkID";
        private static final String COLUMN_DEVICEID = "DeviceID";
        private static final String COLUMN_DETAIL = "source";
        private static final String COLUMN_DEVICENAME = "devicename";
        private static final String COLUMN_POLICY = "policy";
        private static final String COLUMN_TIME = "timestamp";
        private static final String COLUMN_THUMBNAIL = "thumbnail";
        private static final String COLUMN_CLIP = "clip";
        private static final String COLUMN_SNAPSHOTS = "snapshots";
        private static final String COLUMN_TLOCALPATH = "tlocalpath";


        public static final String TABLE_TIMELINEINFO = "TimelineInfo";
        public static final String TABLE_LOCALTIMELINEINFO = "LocalTimelineInfo";
        /**
         * Same column name as the event id column, but it lives in the timeline tables.
         */
        private static final String COLUMN_TIMELINE_MYDLINKID = "MydlinkID";
        private static final String COLUMN_TIMELINE_STARTTIME = "StartTimeStamp";
        private static final String COLUMN_TIMELINE_ENDTIME = "EndTimeStamp";

        /**
         * The local and non-local tables of each kind get identical schemas, so getEventTable and
         * getTimelineTable can switch between them without changing any query. MydlinkID, DeviceID
         * and devicename are not null, so an insert missing them fails.
         */
        @Override
        public void onCreate(SQLiteDatabase db){
            db.execSQL("CREATE TABLE " + TABLE_EVENTINFO + " ("
                    + _ID + " INTEGER primary key autoincrement, "
                    + COLUMN_MYDLINKID + " text not null, "
                    + COLUMN_DEVICEID + " text not null, "
                    + COLUMN_DEVICENAME + " text not null, "
                    + COLUMN_POLICY + " text, "
                    + COLUMN_DETAIL + " text, "
                    + COLUMN_SNAPSHOTS + " text, "
                    + COLUMN_TIME + " integer, "
                    + COLUMN_THUMBNAIL + " text, "
                    + COLUMN_CLIP + " text, "
                    + COLUMN_TLOCALPATH + " text"
                    + " );");
            db.execSQL("CREATE TABLE " + TABLE_LOCALEVENTINFO + " ("
                    + _ID + " INTEGER primary key autoincrement, "
                    + COLUMN_MYDLINKID + " text not null, "
                    + COLUMN_DEVICEID + " text not null, "
                    + COLUMN_DEVICENAME + " text not null, "
                    + COLUMN_POLICY + " text, "
                    + COLUMN_DETAIL + " text, "
                    + COLUMN_SNAPSHOTS + " text, "
                    + COLUMN_TIME + " integer, "
                    + COLUMN_THUMBNAIL + " text, "
                    + COLUMN_CLIP + " text, "
                    + COLUMN_TLOCALPATH + " text"
                    + " );");

            db.execSQL("CREATE TABLE " + TABLE_TIMELINEINFO + " ("
                    + _ID + " INTEGER primary key autoincrement, "
                    + COLUMN_TIMELINE_MYDLINKID + " text not null, "
                    + COLUMN_TIMELINE_STARTTIME + " integer, "
                    + COLUMN_TIMELINE_ENDTIME + " integer"
                    + " );");

            db.execSQL("CREATE TABLE " + TABLE_LOCALTIMELINEINFO + " ("
                    + _ID + " INTEGER primary key autoincrement, "
                    + COLUMN_TIMELINE_MYDLINKID + " text not null, "
                    + COLUMN_TIMELINE_STARTTIME + " integer, "
                    + COLUMN_TIMELINE_ENDTIME + " integer"
                    + " );");
        }

        /**
         * Drops every table regardless of the old and new versions and rebuilds them through
         * onCreate, so upgrades keep no data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTINFO);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCALEVENTINFO);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMELINEINFO);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCALTIMELINEINFO);

            onCreate(db);
        }

        /**
         * Passes a null cursor factory, so the platform default cursor is used.
         */
        private EventDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    }
}
