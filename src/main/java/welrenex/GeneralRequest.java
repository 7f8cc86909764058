/*
 * Abstract immutable base for requests. Four values are set once in the constructor and read
 * through final getters that subclasses cannot override.
 */
package welrenex;

public abstract class GeneralRequest {

	private final String country;
	/**
	 * Any int is accepted as placement; the constructor applies no range check.
	 */
	private final int placement;
	private final String creative;
	private final String version;

	/**
	 * country is required and a null throws NullPointerException. creative and version may be null.
	 */
	public GeneralRequest(String country,int placement,String creative,String version) {
		super();
		if (country==null){
			throw new NullPointerException("<GeneralRequest><1>, S cannot be null");
		}
		this.country = country;
		this.placement=placement;
		this.creative=creative;
		this.version=version;
	}

	public final String getCountry() {
		return country;
	}

	public final int getPlacement() {
		return placement;
	}

	public final String getCreative() {
		return creative;
	}

	public final String getVersion() {
		return version;
	}
	
}
