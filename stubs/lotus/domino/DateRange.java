// Stand-in for HCL Notes' lotus.domino.DateRange: a start and an end date-time.
package lotus.domino;

public class DateRange extends Base {
	private final DateTime start;
	private final DateTime end;

	DateRange(DateTime start, DateTime end) {
		this.start = start;
		this.end = end;
	}

	public DateTime getStartDateTime() throws NotesException {
		return start;
	}

	public DateTime getEndDateTime() throws NotesException {
		return end;
	}

	@Override
	public String toString() {
		return start + " - " + end;
	}
}
