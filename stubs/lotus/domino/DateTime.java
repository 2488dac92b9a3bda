// Stand-in for HCL Notes' lotus.domino.DateTime: a date, a time or both, shown in the local time zone.
package lotus.domino;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTime extends Base {
	private static final String DATE = "MM/dd/yyyy";
	private static final String TIME = "hh:mm:ss a";

	private final Calendar cal;
	private final boolean hasDate;
	private final boolean hasTime;

	DateTime(Calendar cal, boolean hasDate, boolean hasTime) {
		this.cal = cal;
		this.hasDate = hasDate;
		this.hasTime = hasTime;
	}

	/** Parses DXL's form: 20260801T101500,00-04, 20260801 (date only) or T101500,00 (time only). */
	static DateTime parseDxl(String s) {
		s = s.trim();
		int t = s.indexOf('T');
		String date = t < 0 ? s : s.substring(0, t);
		String time = t < 0 ? "" : s.substring(t + 1);
		String zone = null;
		int z = Math.max(time.indexOf('+'), time.indexOf('-'));
		if (z >= 0) {
			zone = time.substring(z);
			time = time.substring(0, z);
		}
		Calendar cal = Calendar.getInstance();
		if (zone != null) {
			cal.setTimeZone(java.util.TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + (zone.length() > 3 ? zone.substring(3) : "00")));
		}
		cal.clear();
		if (date.length() > 0) {
			cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
		}
		if (time.length() > 0) {
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
			cal.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
			cal.set(Calendar.SECOND, Integer.parseInt(time.substring(4, 6)));
		}
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(cal.getTimeInMillis());
		return new DateTime(local, date.length() > 0, time.length() > 0);
	}

	private String format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		return f.format(cal.getTime());
	}

	public String getLocalTime() throws NotesException {
		return hasDate && hasTime ? format(DATE + " " + TIME) : hasDate ? format(DATE) : format(TIME);
	}

	public String getDateOnly() throws NotesException {
		return hasDate ? format(DATE) : "";
	}

	public String getTimeOnly() throws NotesException {
		return hasTime ? format(TIME) : "";
	}

	Calendar toCalendar() {
		return (Calendar) cal.clone();
	}

	@Override
	public String toString() {
		try {
			return getLocalTime();
		} catch (NotesException e) {
			return "";
		}
	}
}
