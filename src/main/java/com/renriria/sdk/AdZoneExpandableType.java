package com.renriria.sdk;

/**
 * Supported expandable ad sizes.
 */
public enum AdZoneExpandableType {
	/**
	 * Declaration order sets the indices used by expandableTypeFromInt: 0 BANNER, 1 MRECT, 2
	 * LEADERBOARD, 3 SKYSCRAPER. Reordering changes that mapping.
	 */
	BANNER (320, 50), MRECT (300, 250), LEADERBOARD (728, 90), SKYSCRAPER(160, 600);

	/**
	 * Cached because values() returns a new array copy on every call.
	 */
	private static final AdZoneExpandableType[] allTypes = AdZoneExpandableType.values();
	private final int width;
	private final int height;

	/**
	 * Initialize the Expandable Ad type with the width and height
	 *
	 * @param adWidth Width of the expandable ad
	 * @param adHeight Height of the expandable ad
	 */
	private AdZoneExpandableType(int adWidth, int adHeight) {
		this.width = adWidth;
		this.height = adHeight;
	}

	/**
	 * Width of the expandable ad type.
	 *
	 * @return Width of the expandable ad type.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Height of the expandable ad type.
	 *
	 * @return Height of the expandable ad type.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * The string representation of the expandable ad type.
	 *
	 * @return Width x Height format of the expandable ad type
	 */
	@Override
	public String toString() {
		// For example, MRECT gives "300x250".
		return Integer.toString(width) + "x" + Integer.toString(height);
	}

	/**
	 * The supported expandable type with integer value.
	 *
	 * @param type Integer value of the expendable type.
	 * @return Supported expandable type or null.
	 */
	public static AdZoneExpandableType expandableTypeFromInt(int type) {
		AdZoneExpandableType expandableType = null;
		// Values from allTypes.length (4) upward return null.
		if (type < allTypes.length) {
			switch (allTypes[type]) {
				case BANNER:
					expandableType = BANNER;
					break;
				case MRECT:
					expandableType = MRECT;
					break;
				case LEADERBOARD:
					expandableType = LEADERBOARD;
					break;
				case SKYSCRAPER:
					expandableType = SKYSCRAPER;
					break;
			}
		}
		return expandableType;
	}

	/**
	 * The supported expandable type with width and height
	 *
	 * @param width  Width of the expandable ad.
	 * @param height Height of the expandable ad.
	 * @return Supported expandable type or null.
	 */
	public static AdZoneExpandableType expandableFromSize(int width, int height) {
		AdZoneExpandableType expandableType = null;
		// BANNER needs an exact match. The other types need an exact width and accept any height
		// up to their own. For example, 300x200 is MRECT, while 320x40 is null.
		if (width == BANNER.getWidth() && height == BANNER.getHeight()) {
			expandableType = BANNER;
		} else if (width == LEADERBOARD.getWidth() && height <= LEADERBOARD.getHeight()) {
			expandableType = LEADERBOARD;
		} else if (width == MRECT.getWidth() && height <= MRECT.getHeight()) {
			expandableType = MRECT;
		} else if (width == SKYSCRAPER.getWidth() && height <= SKYSCRAPER.getHeight()) {
			expandableType = SKYSCRAPER;
		}
		return expandableType;
	}
}
