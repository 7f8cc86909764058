package welrenex;

public abstract class GeneralRequest {

	private final String requestId;
	private final int requestType;
	private final String payload;
	private final String extra;

	/**
	 * requestId is required and a null throws NullPointerException. payload and extra may be null.
	 */
	public GeneralRequest(String requestId,int requestType,String payload,String extra) {
		super();
		if (requestId==null){
			throw new NullPointerException("<GeneralRequest><1>, S cannot be null");
		}
		this.requestId = requestId;
		this.requestType=requestType;
		this.payload=payload;
		this.extra=extra;
	}

	public final String getRequestId() {
		return requestId;
	}

	public final int getRequestType() {
		return requestType;
	}

	public final String getPayload() {
		return payload;
	}

	public final String getExtra() {
		return extra;
	}
	
}
