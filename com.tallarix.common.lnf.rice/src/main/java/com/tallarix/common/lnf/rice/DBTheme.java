package com.tallarix.common.lnf.rice;

/**
 * Declaration order matters: the preference dropdown maps its item indexes straight to values(),
 * so reordering constants changes which theme an index selects.
 */
public enum DBTheme {
	LIGHT("com.tallarix.common.lnf.rice.light", "Light"),
	DARK("com.tallarix.common.lnf.rice.dark", "Dark");

	private final String themeId;
	private final String displayName;

	private DBTheme(final String themeId, final String displayName) {
		this.themeId = themeId;
		this.displayName = displayName;
	}

	public String getThemeId() {
		return themeId;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns all display names as an array (for populating dropdowns).
	 *
	 * @return Array of theme display names
	 */
	public static String[] getAllDisplayNames() {
		DBTheme[] themes = values();
		String[] names = new String[themes.length];
		for (int i = 0; i < themes.length; i++) {
			names[i] = themes[i].getDisplayName();
		}
		return names;
	}
}
