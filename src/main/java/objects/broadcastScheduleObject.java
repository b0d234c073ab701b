/*
 * Carries one broadcast schedule entry: the event name, a subtitle, a house number, and start and
 * end times, each held twice, once as a UTC string and once as a date-time string. All seven
 * values are set in the constructor, and the class offers only getters.
 */
package objects;

public class broadcastScheduleObject {
	private String startdateutc;
	private String HouseNumber;
	private String enddateutc;
	private String DateTimeStart;
	private String DateTimeEnd;
	private String subtitle; 
	private String EventName;

	/**
	 * The parameter order is event name, UTC start, start date-time, house number, UTC end, end
	 * date-time, subtitle. Since every parameter is a String, the compiler cannot catch swapped
	 * arguments.
	 */
	public broadcastScheduleObject(String _EventName, String _startdateutc, String _DateTimeStart,
								   String _HouseNumber, String _enddateutc,String _DateTimeEnd, String _subtitle){
	// Calls Object's constructor explicitly, which Java would otherwise do implicitly.
	super();
		this.EventName= _EventName;
		this.startdateutc= _startdateutc;
		this.DateTimeStart  = _DateTimeStart;
		this.HouseNumber= _HouseNumber;
		this.enddateutc = _enddateutc;
		this.DateTimeEnd = _DateTimeEnd;
		this.subtitle=_subtitle;
	}
	
	public String getEventName() {
		return this.EventName;
	}

	public String getstartdateutc() {
		return this.startdateutc;
	}

	public String getDateTimeStart() {
		return this.DateTimeStart ;
	}

	public String getHouseNumber() {
		return this.HouseNumber;
	}

	public String getenddateutc() {
		return this.enddateutc;
	} 

	public String getDateTimeEnd() {
		return this.DateTimeEnd;
	}
	public String getsubtitle() {
		return this.subtitle;
	} 

}
