/*
 * Checks ThemedIconsAddon on a model built by hand. Elements tagged "themedIcon:<key>" sit in a
 * part tool bar and its drop-down, a part menu, a main menu, a window trim bar and in application
 * trim and menu contributions. Each element's expected icon is worked out from the contributor
 * URI, the theme folder and its key, and untagged elements must keep their icon. The addon is made
 * by context injection as the workbench would make it. The test waits for every tagged icon to
 * match the current or persisted theme, including on an item added after the addon ran. tearDown
 * takes the model out of the application again.
 */
package com.tallarix.common.lnf.rice.theme;

import static com.tallarix.common.lnf.rice.UiWait.DARK;
import static com.tallarix.common.lnf.rice.UiWait.LIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.lnf.rice.UiWait;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.MUILabel;
import org.eclipse.e4.ui.model.application.ui.SideValue;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuContribution;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.model.application.ui.menu.MTrimContribution;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThemedIconsAddonTest {

	/**
	 * Every tagged element gets this contributor URI, and its themed icon is expected under this
	 * URI plus "/icons/<folder>/<key>.png".
	 */
	private static final String CONTRIBUTOR = "platform:/plugin/com.tallarix.common.lnf.rice.tests";
	/**
	 * The untagged tool item's icon, which the addon must leave unchanged.
	 */
	private static final String UNTAGGED_ICON = CONTRIBUTOR + "/icons/original.png";

	private final MApplication app = PlatformUI.getWorkbench().getService(MApplication.class);
	private final EModelService models = PlatformUI.getWorkbench().getService(EModelService.class);
	/**
	 * Each tagged element with its key; insertion order makes a failure message list them in the
	 * order they were made.
	 */
	private final Map<MUILabel, String> keys = new LinkedHashMap<>();
	/**
	 * Made fresh for each test; addModel attaches the window and both contributions to the
	 * application and tearDown detaches them.
	 */
	private final MTrimmedWindow window = models.createModelElement(MTrimmedWindow.class);
	private final MTrimContribution trimContribution = models.createModelElement(MTrimContribution.class);
	private final MMenuContribution menuContribution = models.createModelElement(MMenuContribution.class);
	private final MToolBar partToolBar = models.createModelElement(MToolBar.class);
	private final MHandledToolItem untagged = models.createModelElement(MHandledToolItem.class);

	@AfterEach
	void tearDown() {
		app.getChildren().remove(window);
		app.getTrimContributions().remove(trimContribution);
		app.getMenuContributions().remove(menuContribution);
		UiWait.setTheme(LIGHT);
	}

	/**
	 * Returns a new element of the given type with the contributor URI and the tag, and records it
	 * in keys so allThemed checks it.
	 */
	private <T extends MUIElement & MUILabel> T tagged(Class<T> type, String key) {
		T element = models.createModelElement(type);
		element.setContributorURI(CONTRIBUTOR);
		element.getTags().add("themedIcon:" + key);
		keys.put(element, key);
		return element;
	}

	private static MToolBar toolBarOf(MHandledToolItem item, EModelService models) {
		MToolBar toolBar = models.createModelElement(MToolBar.class);
		toolBar.getChildren().add(item);
		return toolBar;
	}

	/** A window (not rendered) and application contributions with a tagged element in each place. */
	private void addModel() {
		// The window has no widgets, so the addon has to find the tagged elements through the
		// model alone.
		window.setToBeRendered(false);
		MPart part = models.createModelElement(MPart.class);
		window.getChildren().add(part);

		MHandledToolItem partTool = tagged(MHandledToolItem.class, "part-tool");
		MMenu dropDown = models.createModelElement(MMenu.class);
		dropDown.getChildren().add(tagged(MHandledMenuItem.class, "dropdown-item"));
		// A tagged menu item inside the drop-down menu of a tagged tool item checks that nested
		// elements are reached too.
		partTool.setMenu(dropDown);
		partToolBar.getChildren().add(partTool);
		untagged.setIconURI(UNTAGGED_ICON);
		partToolBar.getChildren().add(untagged);
		part.setToolbar(partToolBar);

		MMenu partMenu = tagged(MMenu.class, "part-menu");
		partMenu.getChildren().add(tagged(MHandledMenuItem.class, "part-menu-item"));
		part.getMenus().add(partMenu);

		MMenu mainMenu = models.createModelElement(MMenu.class);
		// A tagged submenu under an untagged main menu.
		mainMenu.getChildren().add(tagged(MMenu.class, "main-menu"));
		window.setMainMenu(mainMenu);

		MTrimBar top = models.createModelElement(MTrimBar.class);
		top.setSide(SideValue.TOP);
		top.getChildren().add(toolBarOf(tagged(MHandledToolItem.class, "trim-tool"), models));
		window.getTrimBars().add(top);

		// The parent id names no element in this model, yet the contributed items are still
		// expected to be themed.
		trimContribution.setParentId("com.tallarix.common.lnf.rice.tests.none");
		trimContribution.getChildren().add(toolBarOf(tagged(MHandledToolItem.class, "contribution-tool"), models));
		menuContribution.setParentId("com.tallarix.common.lnf.rice.tests.none");
		menuContribution.getChildren().add(tagged(MHandledMenuItem.class, "contribution-item"));

		// The tree is attached to the application only after it is complete.
		app.getChildren().add(window);
		app.getTrimContributions().add(trimContribution);
		app.getMenuContributions().add(menuContribution);
	}

	private boolean allThemed(String folder) {
		// For example, with the key "part-tool" and the folder "dark", the expected icon URI is
		// CONTRIBUTOR + "/icons/dark/part-tool.png"; every recorded element must match its own
		// URI.
		return keys.entrySet().stream().allMatch(entry -> (CONTRIBUTOR + "/icons/" + folder + "/" + entry.getValue() + ".png")
				.equals(entry.getKey().getIconURI()));
	}

	@Test
	void workbenchCreatesBothAddonsFromTheModelFragment() {
		// Maps each addon's contribution URI to the object the workbench created for it, so the
		// assertions can look the two addons up by class URI.
		Map<String, Object> created = new LinkedHashMap<>();
		for (MAddon addon : app.getAddons()) {
			created.put(addon.getContributionURI(), addon.getObject());
		}
		String prefix = "bundleclass://com.tallarix.common.lnf.rice/com.tallarix.common.lnf.rice.theme.";
		assertInstanceOf(ThemedIconsAddon.class, created.get(prefix + "ThemedIconsAddon"));
		assertInstanceOf(ThemedColumnHeadersAddon.class, created.get(prefix + "ThemedColumnHeadersAddon"));
	}

	@Test
	void taggedElementsEverywhereGetTheIconOfTheCurrentTheme() {
		UiWait.setTheme(LIGHT);
		addModel();
		// Creates the addon as the workbench would, with injection from the application context;
		// the icons change later, hence the wait.
		ContextInjectionFactory.make(ThemedIconsAddon.class, app.getContext());
		assertTrue(UiWait.until(() -> allThemed("light")), keys::toString);
		assertEquals(UNTAGGED_ICON, untagged.getIconURI());

		UiWait.setTheme(DARK);
		// A second addon made after the switch to Dark is expected to move every tagged icon to
		// the dark folder.
		ContextInjectionFactory.make(ThemedIconsAddon.class, app.getContext());
		assertTrue(UiWait.until(() -> allThemed("dark")), keys::toString);
		assertEquals(UNTAGGED_ICON, untagged.getIconURI());
	}

	@Test
	void handledToolItemAddedLaterIsThemedFromThePersistedTheme() {
		// as at start-up, before the workbench's engine shows it, the persisted theme decides
		UiWait.setTheme(DARK);
		// Dark is persisted but the engine shows Light, so the dark icons can only come from the
		// persisted theme.
		UiWait.engine().setTheme(LIGHT, false);
		addModel();
		ContextInjectionFactory.make(ThemedIconsAddon.class, app.getContext());
		// Not asserted; this wait only lets the first pass finish before the later item is added.
		UiWait.until(() -> allThemed("dark"));

		MHandledToolItem later = tagged(MHandledToolItem.class, "later");
		MMenu dropDown = models.createModelElement(MMenu.class);
		dropDown.getChildren().add(tagged(MHandledMenuItem.class, "later-item"));
		later.setMenu(dropDown);
		// A tagged tool item added to the live model, with a tagged drop-down item, must be themed
		// dark as well.
		partToolBar.getChildren().add(later);
		assertTrue(UiWait.until(() -> allThemed("dark")), keys::toString);
	}
}
