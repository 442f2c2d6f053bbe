/*
 * Holds a task's repeat rule (pattern, interval, end condition) and expands it from a start date
 * into the list of occurrence dates. Every setter that changes the rule calls updateDates, which
 * uses getFirstDate to find the first matching date on or after a given date and getNextDate to
 * step from one occurrence to the next. recheckRepeats walks all stored tasks and, for each
 * completed task that has dates and a stored rule, stores a copy moved to the next occurrence and
 * moves the rule to that copy. Rules are persisted through the task database adapter by Store and
 * read back by fromCursor using enum ordinals.
 */
package com.priralor.android.todotree_lib;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RepeatInfo implements Serializable {
	private static final long serialVersionUID = 5542142245330374084L;
	
	/**
	 * The ordinals are what Store, fromCursor and writeObject persist, so reordering either enum
	 * changes the meaning of stored rules. Per getFirstDate, rtMonthly1 and rtYearly1 match a day
	 * of the month, rtMonthly2 and rtYearly2 the weekNumber-th weekDay of a month.
	 */
	public enum RepeatType {
	    rtDaily, rtWeekly, rtMonthly1, rtMonthly2, rtYearly1, rtYearly2, rtWorkDays
	}
	public enum RepeatEndType {
		retOccurrence, retDate, retNoEnd
	}

	/**
	 * Bit 0 is Monday through bit 6 Sunday, matching dayOfTheWeek minus one.
	 */
	private byte weekMask;
	/**
	 * Which occurrence of weekDay in the month, starting at 1.
	 */
	private byte weekNumber;
	/**
	 * 1 is Monday through 7 is Sunday, as returned by dayOfTheWeek.
	 */
	private byte weekDay;
	/**
	 * 1 to 12, one more than Calendar.MONTH.
	 */
	private byte month;
	
	/**
	 * Binary 00011111 is 31, bits 0 to 4, that is Monday through Friday in the weekMask layout.
	 */
	public final byte WORKDAYS_MASK = Byte.parseByte("00011111", 2);
	
	private RepeatType repeatType;
	private RepeatEndType repeatEndType;
	/**
	 * Used as the limit for retOccurrence; for other end types updateDates overwrites it with the
	 * number of dates it listed.
	 */
	private long occurCount;
	/**
	 * Filled only by updateDates, so it reflects the rule as of the last setter call.
	 */
	public ArrayList<Date> dates = new ArrayList<Date>();
	private Date endDate;
	
	/**
	 * Step size: days for rtDaily, weeks for rtWeekly and rtWorkDays, months for the monthly
	 * types.
	 */
	private byte number; 
	private byte day; //number of day in month (from 1 to 31)
	
	private long taskId;
	
	/**
	 * Row key the rule was loaded under; Store deletes that row before writing under taskId.
	 */
	private long origTaskId;
	/**
	 * When above zero, getFirstDate returns its argument unchanged instead of snapping it to the
	 * pattern.
	 */
	public long regenerate;
	
    public TasksDbAdapter dbAdapter;
    
    /**
     * Only tasks with completion of at least 100 and a dateFrom or dateTo are touched, and only if
     * fetchRepeatInfo returns a row for them.
     */
    public static void recheckRepeats(Context mContext) {
    	TasksDbAdapter dbAdapter = TasksDbAdapter.getInstance(mContext);
        Cursor tasks = dbAdapter.fetchAllTasks();
        try {
            if (tasks.getCount() > 0) {
            	tasks.moveToFirst();
            	do {
                	GTask task = GTask.fromCursor(dbAdapter, tasks);
                	if (( task.dateFrom != null)||( task.dateTo != null)) {
                		if (task.completion >= 100){
                			Cursor riCur = dbAdapter.fetchRepeatInfo(task.id);
                			try {
                	            if (riCur.getCount() > 0) {
                	            	RepeatInfo repInfo = RepeatInfo.fromCursor(dbAdapter, riCur);
                	            	// Span between the two dates, reapplied so the copy keeps the
                	            	// same length; stays 0 when either date is missing.
                	            	long duration = 0;
                	            	if ((task.dateFrom != null)&&( task.dateTo != null)) {
                	            		duration = task.dateTo.getTime()-task.dateFrom.getTime();
                	            	};
                        			// Alert offset is measured from dateFrom when present, else
                        			// from dateTo, and reapplied to the copy the same way.
                        			long alertOffs = 0;
                        			if (task.alertTime != null) {
                        				if (task.dateFrom != null) {
                        					alertOffs = task.dateFrom.getTime() - task.alertTime.getTime();
                        				} else if (task.dateTo != null) {
                        					alertOffs = task.dateTo.getTime() - task.alertTime.getTime();
                        				};
                        			};
                        			// The copy loses its googleId and starts at 0% completion
                        			// while the completed task itself is left as it is.
                        			GTask newTask = task.clone();
                        			newTask.googleId = null;
                        			newTask.completion = new Long(0);
                        			Date newDate = null;
        	            			if (task.dateFrom!= null){
        	            				newDate = repInfo.getNextDate(task.dateFrom);
        	            				newTask.dateFrom = newDate;
            	            			if (task.dateTo != null) {
            	            				newTask.dateTo = new Date(newDate.getTime()+duration);
            	            			}
        	            				// Restarting the rule at the new occurrence makes
        	            				// updateDates recount the remaining dates from there.
        	            				repInfo.setStartDate(newDate);
        	            			} else if (task.dateTo != null){
        	            				newDate = repInfo.getNextDate(task.dateTo);
        	            				newTask.dateTo = newDate;
        	            				repInfo.setStartDate(newDate);
        	            			}
        	            			if (newTask.alertTime != null) {
        	            				if (newTask.dateFrom != null) {
        	            					newTask.alertTime = new Date(newTask.dateFrom.getTime() - alertOffs);
        	            				} else if (task.dateTo != null) {
        	            					newTask.alertTime = new Date(newTask.dateTo.getTime() - alertOffs);
        	            				}
        	            			}
        	            			// The copy must be stored first so that newTask.id is
        	            			// available for the rule below.
        	            			newTask.StoreNoChildCheck();
        	            			// One occurrence has been used up; setOccurCount also
        	            			// recomputes dates and endDate.
        	            			if (repInfo.repeatEndType == RepeatEndType.retOccurrence) {
        	            				repInfo.setOccurCount(repInfo.getOccurCount()-1);
        	            			};
        	            			// If no occurrence after the new one falls before endDate,
        	            			// taskId becomes 0 and Store only deletes the old row, ending
        	            			// the series.
        	            			Date nextNextDate = repInfo.getNextDate(newDate);
        	            			if (nextNextDate.before(repInfo.endDate)) {
        	            				repInfo.setTaskId(newTask.id);
        	            			} else {
        	            				repInfo.setTaskId( 0);
        	            			};
        	            			repInfo.Store();
        	            		}
            				} finally {
            					riCur.close();
            				}
                		};
                	}
            	} while (tasks.moveToNext());
            }
        } finally {
        	tasks.close();
        }
    }
	
	public RepeatInfo() {};
    /**
     * Defaults are a daily rule ending after 10 occurrences; with no start date yet, reset only
     * sets number to 1 and regenerate to 0.
     */
    public RepeatInfo(TasksDbAdapter dbAdapter) {
    	this.dbAdapter = dbAdapter;
    	occurCount = 10;
    	repeatType = RepeatType.rtDaily;
    	repeatEndType = RepeatEndType.retOccurrence;

	    reset();
	}

    // Custom serialization/deserialization code
    private void writeObject( final ObjectOutputStream out ) throws IOException {
        // readObject reads the same values in the same order, so both methods must change
        // together.
        out.writeLong( taskId );
        out.writeLong(origTaskId);
        out.writeObject( startDate );
        out.writeInt( repeatType.ordinal() );
        out.writeInt( repeatEndType.ordinal());
        out.writeLong( occurCount );
        out.writeObject( endDate );
        out.writeByte( number );
        out.writeByte( day );
        out.writeByte( weekMask );
        out.writeByte( weekNumber );
        out.writeByte( weekDay );
        out.writeByte( month );
        out.writeLong(regenerate);
    }

    private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException {
        taskId = in.readLong();
        origTaskId = in.readLong();
        startDate = (Date)in.readObject();
        repeatType = RepeatType.values()[ in.readInt() ];
        repeatEndType = RepeatEndType.values()[ in.readInt() ];
        occurCount = in.readLong();
        endDate = (Date)in.readObject();
        number = in.readByte();
        day = in.readByte();
        weekMask = in.readByte();
        weekNumber = in.readByte();
        weekDay = in.readByte();
        month = in.readByte();
        regenerate = in.readLong();
        // The dates list is not written, so it is rebuilt from the restored fields.
        updateDates();
    }

    /**
     * Columns 0 to 11 must come in the order the assignments below expect.
     */
    public static RepeatInfo fromCursor(TasksDbAdapter dbAdapter, Cursor cur) {
    	RepeatInfo result = new RepeatInfo(dbAdapter);
    	result.taskId = cur.getLong(0);
    	// Matching origTaskId to taskId makes Store rewrite the same row unless setTaskId is
    	// called first.
    	result.origTaskId = result.taskId;
    	result.repeatType = RepeatType.values()[cur.getInt(1)];
    	result.repeatEndType = RepeatEndType.values()[cur.getInt(2)];
    	result.occurCount = cur.getLong(3);
    	result.endDate = new Date(cur.getLong(4));
    	result.number = (byte)cur.getInt(5);
    	result.day = (byte)cur.getInt(6);
    	result.weekMask = (byte)cur.getInt(7);
    	result.weekNumber = (byte)cur.getInt(8);
    	result.weekDay = (byte)cur.getInt(9);
    	result.month = (byte)cur.getInt(10);
    	result.regenerate = cur.getLong(11);
    	return result;
    }
    
    /**
     * First calls deleteRepInfo for origTaskId, then createRepInfo for taskId; either step is
     * skipped when its id is 0.
     */
    public void Store(){
    	if (origTaskId != 0) {
    		dbAdapter.deleteRepInfo(origTaskId);
    	};
    	if (taskId != 0) {
	    	dbAdapter.createRepInfo(taskId, (byte)repeatType.ordinal(), 
	    			(byte)repeatEndType.ordinal(),
	    			occurCount, 
	    			endDate.getTime(), 
	    			number, 
	    			day, 
	    			weekMask, 
	    			weekNumber, 
	    			weekDay, 
	    			month,
	    			regenerate);
    	};
    };

    public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Null clears the start and resets the pattern; a non-null date keeps the current pattern
	 * fields.
	 */
	public void setStartDate(Date startDate) {
		if (startDate == null)  {
			this.startDate = null;
			reset();
		} else {
			// Time of day is dropped so occurrences and comparisons work on whole days.
			Calendar tcl = Calendar.getInstance();
			tcl.setTime(startDate);
			tcl.set(Calendar.HOUR_OF_DAY, 0);
			tcl.set(Calendar.MINUTE, 0);
			tcl.set(Calendar.SECOND, 0);
			tcl.set(Calendar.MILLISECOND, 0);
			Date time = tcl.getTime();

			// Setting the same day again does nothing, avoiding a rebuild of dates.
			if (!time.equals(this.startDate)) {
				this.startDate = time;
				updateDates();
			}
		}
	}

	private Date startDate;

	public RepeatType getRepeatType() {
		return repeatType;
	}
	public void setRepeatType(RepeatType repeatType) {
		// reset derives the new pattern's fields from startDate.
		if (this.repeatType != repeatType) {
			this.repeatType = repeatType;
			reset();
		}
	}
	public RepeatEndType getRepeatEndType() {
		return repeatEndType;
	}
	public void setRepeatEndType(RepeatEndType repeatEndType) {
		if (this.repeatEndType != repeatEndType) {
			this.repeatEndType = repeatEndType;
			updateDates();
		}
	}
	public long getOccurCount() {
		return occurCount;
	}
	/**
	 * Giving a count always switches the end type to retOccurrence.
	 */
	public void setOccurCount(long occurCount) {
		if (this.occurCount != occurCount) {
			this.occurCount = occurCount;
			this.repeatEndType = RepeatEndType.retOccurrence;
			updateDates();
		}
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		// Proceeds only when at least one side is non-null and the two differ; a non-null date is
		// truncated to midnight and switches the end type to retDate.
		if (((endDate != null) || (this.endDate != null))&&
			((this.endDate == null) || (!this.endDate.equals(endDate)))) {
			// Clearing the date leaves the rule without an end.
			if (endDate == null) {
				this.endDate = null;
				this.repeatEndType = RepeatEndType.retNoEnd;
				updateDates();
				return;
			}
			Calendar tcl = Calendar.getInstance();
			tcl.setTime(endDate);
			tcl.set(Calendar.HOUR_OF_DAY, 0);
			tcl.set(Calendar.MINUTE, 0);
			tcl.set(Calendar.SECOND, 0);
			tcl.set(Calendar.MILLISECOND, 0);

			this.endDate = tcl.getTime();
			this.repeatEndType = RepeatEndType.retDate;
			updateDates();
		}
	}
	public byte getNumber() {
		return number;
	}
	public void setNumber(byte number) {
		if (this.number != number) {
			this.number = number;
			updateDates();
		}
	}
	public byte getDay() {
		return day;
	}
	public void setDay(byte day) {
		if (this.day != day) {
			this.day = day;
			updateDates();
		}
	}
	public byte getWeekMask() {
		return weekMask;
	}
	public void setWeekMask(byte weekMask) {
		if (this.weekMask != weekMask) {
			this.weekMask = weekMask;
			updateDates();
		}
	}
	public byte getWeekNumber() {
		return weekNumber;
	}
	public void setWeekNumber(byte weekNumber) {
		if (this.weekNumber != weekNumber) {
			this.weekNumber = weekNumber;
			updateDates();
		}
	}
	public byte getWeekDay() {
		return weekDay;
	}
	public void setWeekDay(byte weekDay) {
		if (this.weekDay != weekDay) {
			this.weekDay = weekDay;
			updateDates();
		}
	}
	public byte getMonth() {
		return month;
	}
	public void setMonth(byte month) {
		if (this.month != month) {
			this.month = month;
			updateDates();
		}
	}
	
	/**
	 * Calendar numbers Sunday as 1, so subtracting one gives Sunday 0, which is moved to 7;
	 * Saturday 7 becomes 6.
	 */
	private byte dayOfTheWeek(Date date) {
		//1 - Monday
		//7 - Sunday
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		byte result = (byte)(cl.get(Calendar.DAY_OF_WEEK)-1);
		if (result == 0)
			result = 7;
		return result;
	}

	/**
	 * With a start date, every pattern field is taken from it so each repeat type matches the
	 * start.
	 */
	public void reset() {
		number = (byte) 1;
		if (startDate != null) {
			weekDay = dayOfTheWeek(startDate);
			
			Calendar cl = Calendar.getInstance();
			cl.setTime(startDate);
			day = (byte) cl.get(Calendar.DAY_OF_MONTH);
			month = (byte) (cl.get(Calendar.MONTH) + 1);
			// Only the start's weekday bit is set: a Wednesday, weekDay 3, gives 1 << 2 = 4.
			weekMask = (byte) (1 << (weekDay-1) );
			// Day 15 gives 14 / 7 + 1 = 3, the third such weekday of the month.
			weekNumber = (byte) ((day-1)/7 + 1);
		};
		regenerate = 0;
		updateDates();
	};

	/**
	 * Returns the first date on or after the given date that fits the pattern, keeping its time of
	 * day.
	 */
	private Date getFirstDate(Date date) {
		Calendar tcl = Calendar.getInstance();
		Date result = (Date) date.clone();
		// Regenerated repeats keep the given date as is
		if (regenerate <= 0) {
			switch (repeatType)
			{
			case rtDaily:
			break;
			// Scans the next seven days from date for a set weekMask bit; with no bit set the date
			// itself is returned.
			case rtWeekly:
				for (int i = 0; i <= 6; i++) {
					tcl.setTime(date);
					tcl.add(Calendar.DAY_OF_YEAR, i);
					if ((weekMask & (1 << (dayOfTheWeek(tcl.getTime())-1)))!=0) {
						result = tcl.getTime();
						break;
					};
				};
			break;
			case rtMonthly1:
				tcl.setTime(date);
				// Day-of-month rule: if the day has passed, next month; day is clamped to the
				// month length, so day 31 in April gives April 30.
				if (tcl.get(Calendar.DAY_OF_MONTH) > day)
					tcl.add(Calendar.MONTH, 1);
				tcl.set(Calendar.DAY_OF_MONTH, Math.min(day, tcl.getActualMaximum(Calendar.DAY_OF_MONTH)));
				result = tcl.getTime();
			break;
			case rtMonthly2:
				tcl.setTime(date);
				// Turns weekDay 1 to 7 (Monday to Sunday) into Calendar's 2 to 7 then 1 (Sunday).
				byte wDay = (byte) (weekDay+1);
				if (wDay == 8)
					wDay = 1;
				// Picks the weekNumber-th wDay within date's month; if that is before date, the
				// same is picked in the following month.
				tcl.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekNumber);
				tcl.set(Calendar.DAY_OF_WEEK, wDay);
				result = tcl.getTime();
				if (result.before(date)) {
					tcl.setTime(date);
					tcl.add(Calendar.MONTH, 1);
					tcl.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekNumber);
					tcl.set(Calendar.DAY_OF_WEEK, wDay);
					result = tcl.getTime();
				}
			break;
			case rtYearly1:
				tcl.setTime(date);
				// Day 1 first, so that a day past the target month's end does not roll the month
				// on before its length is read.
				tcl.set(Calendar.DAY_OF_MONTH, 1);
				tcl.set(Calendar.MONTH, month-1);
				tcl.set(Calendar.DAY_OF_MONTH, Math.min(day, tcl.getActualMaximum(Calendar.DAY_OF_MONTH)));
				result = tcl.getTime();
				if (result.before(date)) {
					tcl.setTime(date);
					tcl.add(Calendar.YEAR, 1);
					tcl.set(Calendar.DAY_OF_MONTH, 1);
					tcl.set(Calendar.MONTH, month-1);
					tcl.set(Calendar.DAY_OF_MONTH, Math.min(day, tcl.getActualMaximum(Calendar.DAY_OF_MONTH)));
					result = tcl.getTime();
				}
			break;
			case rtYearly2:
				tcl.setTime(date);
				wDay = (byte) (weekDay+1);
				if (wDay == 8)
					wDay = 1;
				tcl.set(Calendar.MONTH, month-1);
				tcl.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekNumber);
				tcl.set(Calendar.DAY_OF_WEEK, wDay);
				result = tcl.getTime();
				if (result.before(date)) {
					tcl.setTime(date);
					tcl.add(Calendar.YEAR, 1);
					tcl.set(Calendar.MONTH, month-1);
					tcl.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekNumber);
					tcl.set(Calendar.DAY_OF_WEEK, wDay);
					result = tcl.getTime();
				}
			break;
			case rtWorkDays:
				for (int i = 0; i <= 6; i++) {
					tcl.setTime(date);
					tcl.add(Calendar.DAY_OF_YEAR, i);
					// Same scan as rtWeekly, using the fixed Monday to Friday mask.
					if ((WORKDAYS_MASK & (1 << (dayOfTheWeek(tcl.getTime())-1)))!=0) {
						result = tcl.getTime();
						break;
					};
				};				
			};
		};
		return result;
	};

	/**
	 * Returns the occurrence after date, relying on getFirstDate to snap a stepped date back onto
	 * the pattern.
	 */
	private Date getNextDate(Date date) {
		Calendar tcl = Calendar.getInstance();
		tcl.setTime(date);
		switch (repeatType)
		{
		case rtDaily:
			tcl.add(Calendar.DAY_OF_YEAR, number);
			date = tcl.getTime();
			break;
		case rtWeekly:
		case rtWorkDays:
			tcl.add(Calendar.DAY_OF_YEAR, 1);
			tcl.setTime(getFirstDate(tcl.getTime()));
			// A match not later in the week than date means the scan wrapped into the next week,
			// so number-1 more weeks are skipped; with number 2 and Monday and Wednesday set,
			// Wednesday leads to Monday of the week after next, while Monday leads to Wednesday of
			// the same week.
			if (dayOfTheWeek(tcl.getTime()) <= dayOfTheWeek(date))
				tcl.add(Calendar.WEEK_OF_YEAR, number-1);
			date = tcl.getTime();
		break;
		case rtMonthly1:
		case rtMonthly2:
			if (repeatType == RepeatType.rtMonthly2) {
				// Starting the month at day 1 makes getFirstDate find the wanted weekday in the
				// target month instead of possibly skipping it for the next one.
				tcl.set(Calendar.DAY_OF_MONTH, 1);
			};
			tcl.add(Calendar.MONTH, number);
			date = tcl.getTime();
			date = getFirstDate(date);
		break;
		default:
			tcl.add(Calendar.DAY_OF_YEAR, 1);
			date = getFirstDate(tcl.getTime());
		};
		return date;
	};

	/**
	 * Rebuilds dates from startDate and, for end types other than retDate, sets endDate to the
	 * last listed date, or to startDate when none was listed.
	 */
	private void updateDates() {
		dates.clear();
		if (startDate != null) {
			Date d = getFirstDate(startDate);
			long count = 0;

			Calendar tcl = Calendar.getInstance();

			tcl.setTime(d);
			tcl.add(Calendar.YEAR, 130);
			long t130 = tcl.getTimeInMillis();
			
			tcl.setTime(new Date());
			tcl.add(Calendar.YEAR, 20);
			long t20 = tcl.getTimeInMillis();
			
			// Listing stops at the earlier of 130 years after the first date and 20 years from
			// now.
			Date maxDate = new Date(Math.min(t130, t20));
			// With retNoEnd, ten dates are listed.
			long maxCount = 10;
			
			// A negative count is clamped to 0, and an end date before the start is moved up to
			// the start.
			if ((repeatEndType == RepeatEndType.retOccurrence)&&( occurCount < 0)) {
				occurCount = 0;
			} else if ((repeatEndType == RepeatEndType.retDate)&&( endDate.before(startDate))) {
				endDate = (Date) startDate.clone();
			};
			
			if (repeatEndType == RepeatEndType.retOccurrence) {
				maxCount = occurCount;
			} else if (repeatEndType == RepeatEndType.retDate) {
				maxDate = new Date(Math.min(maxDate.getTime(), endDate.getTime()));
				maxCount = Long.MAX_VALUE;
			};

			// A count of zero, or a first date not before maxDate, leaves the list empty.
			if ((d != null) && (maxCount != 0) && ( d.before(maxDate))) {
				do {
					count++;
					dates.add(d);
					d = getNextDate(d);
				} while ((count < maxCount) && (d.getTime() <= maxDate.getTime())) ;
			};
			// For retDate the end date the user set is kept; otherwise the last occurrence becomes
			// the end.
			if (repeatEndType != RepeatEndType.retDate) {
				if (count == 0) {
					endDate = (Date) startDate.clone();
				} else {
					endDate = (Date) dates.get(dates.size()-1).clone();
				};
			};
			// For end types other than retOccurrence, the count of listed dates replaces
			// occurCount.
			if (repeatEndType != RepeatEndType.retOccurrence) {
				occurCount = count;
			};
		}
	};
}
