/*
 * Describes a field that the open form shows but that is not stored as an item on the document.
 * The type and a size estimate come from the first element of the backend value list, and the text
 * form of each value is kept only when the list holds more than one. Every instance is marked
 * summary and computed.
 */
package com.drarono.document.properties.info;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lotus.domino.DateTime;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class ComputedFieldInfo extends FieldInfo {

	/**
	 * With no value list the type stays text, and the size is reset from 4 to 0.
	 */
	public ComputedFieldInfo(String name, String value) {
		this(name, value, null, null);
		this.size = 0;
	}

	public ComputedFieldInfo(String name, String value, List<?> vector, Session s) {
		this.name = name;
		this.value = value;
		// Size starts at 4 and adds 8 per number or date value, otherwise the length of the text
		// value; three numbers give 4 + 3 * 8 = 28.
		this.size = 4;
		this.itemType = Item.TEXT;
		if (vector != null && vector.size() > 0) {
			Object firstValue = vector.get(0);
			if (firstValue instanceof Number) {
				this.itemType = Item.NUMBERS;
				this.size += vector.size() * 8;
			} else if (firstValue instanceof Calendar || firstValue instanceof DateTime) {
				this.itemType = Item.DATETIMES;
				this.size += vector.size() * 8;
			} else {
				this.size += this.getValueNoNull().length();
			}
			if (vector.size() > 1) {
				values = new ArrayList<String>();
				for (Object o : vector) {
					values.add(convertToText(o, s));
				}
			}
		}
		this.summary = true;
		this.computed = true;
	}

	/**
	 * A Calendar is formatted through a Notes DateTime and trimmed by comparing it against the
	 * formatted parts of 1970-01-01 00:00:00. If the text contains that date, only the part after
	 * the first space is kept; if it contains that time, only the part before the first space is
	 * kept. If Notes throws, the Java short date plus long time format is used instead.
	 */
	protected String convertToText(Object o, Session s) {
		if (o instanceof Calendar) {
			Calendar cal = (Calendar) o;
			try {
				DateTime dt = s.createDateTime(cal);
				String val = convertToText(dt);
				DateTime epoch = s.createDateTime("1970-01-01 00:00:00");
				String date = epoch.getDateOnly();
				String time = epoch.getTimeOnly();
				epoch.recycle();
				if (val.contains(date)) {
					return val.substring(val.indexOf(' ') + 1);
				}
				if (val.contains(time)) {
					return val.substring(0, val.indexOf(' '));
				}
				return val;
			} catch (NotesException ex) {
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				DateFormat tf = DateFormat.getTimeInstance(DateFormat.LONG);
				return df.format(cal.getTime()) + " " + tf.format(cal.getTime());
			}
		}
		return convertToText(o);
	}

	@Override
	public String getDataTypeString() {
		return "Computed " + super.getDataTypeString();
	}

}
