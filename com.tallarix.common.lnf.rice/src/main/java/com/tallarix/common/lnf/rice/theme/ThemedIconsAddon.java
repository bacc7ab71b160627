/*
 * Swaps the icon URIs of e4 model elements tagged "themedIcon:<key>" to a PNG in the light or dark
 * icons folder of the element's contributor. onStart runs one pass over part toolbars and part
 * menus, window main menus, top trim-bar toolbars, and the application's trim and menu
 * contributions. It also subscribes to model child changes, so that tool items added later are
 * handled. Part tool items and tool items added later also have their persisted disabled icon
 * copied into transient data.
 */
package com.tallarix.common.lnf.rice.theme;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.SideValue;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuContribution;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.model.application.ui.menu.MTrimContribution;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.service.event.EventHandler;

public class ThemedIconsAddon {

	/**
	 * With the tag "themedIcon:save", contributor URI B and the dark folder selected, the icon
	 * becomes B/icons/dark/save.png.
	 */
	private static final String TAG_PREFIX = "themedIcon:";
	private static final String ICONS_FOLDER = "/icons/";
	private static final String LIGHT_FOLDER = "light/";
	private static final String DARK_FOLDER = "dark/";
	private static final String EXT = ".png";

	private final MApplication application;
	private final IEventBroker eventBroker;
	private final EModelService modelService;

	@Inject
	public ThemedIconsAddon(MApplication app, IEventBroker eventBroker, EModelService modelService) {
		this.application = app;
		this.eventBroker = eventBroker;
		this.modelService = modelService;
	}

	@PostConstruct
	public void onStart() {
		// Deferred to the UI thread, so the first pass runs after startup has finished on that
		// thread.
		Display.getDefault().asyncExec(this::setAllThemedIcons);

		// Only tool items added later, and the items of their drop-down menus, are handled; any
		// other new child is ignored.
		EventHandler handler = event -> {
			Object newValue = event.getProperty(UIEvents.EventTags.NEW_VALUE);
			if (!(newValue instanceof MHandledToolItem toolItem))
				return;

			setThemedIcon(toolItem, toolItem.getIconURI(), themedKey(toolItem), toolItem::setIconURI);
			setDisabledIcon(toolItem);

			for (MHandledMenuItem menuItem : getMenuItemsFromToolItem(toolItem)) {
				setThemedIcon(menuItem, menuItem.getIconURI(), themedKey(menuItem), menuItem::setIconURI);
			}
		};

		// The trailing wildcard matches every event type on the children feature; the handler
		// checks only the new value.
		eventBroker.subscribe(UIEvents.ElementContainer.TOPIC + "/" + UIEvents.ElementContainer.CHILDREN + "/*",
				handler);
	}

	private void setAllThemedIcons() {
		for (MPart part : modelService.findElements(application, null, MPart.class, null)) {

			for (MHandledToolItem toolItem : getToolItems(part.getToolbar())) {
				setThemedIcon(toolItem, toolItem.getIconURI(), themedKey(toolItem), toolItem::setIconURI);
				// Only part toolbar items get disabled-icon handling; items in the trim bars get
				// only their normal icon.
				setDisabledIcon(toolItem);

				for (MHandledMenuItem menuItem : getMenuItemsFromToolItem(toolItem)) {
					setThemedIcon(menuItem, menuItem.getIconURI(), themedKey(menuItem), menuItem::setIconURI);
				}
			}

			for (MMenu menu : part.getMenus()) {
				setMenuIcons(menu);
			}
		}

		List<MTrimmedWindow> windows = application.getChildren().stream().filter(MTrimmedWindow.class::isInstance)
				.map(MTrimmedWindow.class::cast).toList();

		if (windows != null && !windows.isEmpty()) {
			for (MTrimmedWindow window : windows) {
				MMenu mainMenu = window.getMainMenu();
				if (mainMenu != null) {
					for (MMenuElement menuElement : mainMenu.getChildren()) {
						if (menuElement instanceof MMenu menu) {
							setMenuIcons(menu);
						}
					}
				}

				// Only the first trim bar on the TOP side is processed, and only its direct
				// MToolBar children.
				MTrimBar topTrimBar = window.getTrimBars().stream()
						.filter(trim -> trim.getSide() == SideValue.TOP)
						.findFirst().orElse(null);
				if (topTrimBar != null) {
					for (MTrimElement trimElement : topTrimBar.getChildren()) {
						if (trimElement instanceof MToolBar toolBar) {
							for (MHandledToolItem toolItem : getToolItems(toolBar)) {
								setThemedIcon(toolItem, toolItem.getIconURI(), themedKey(toolItem), toolItem::setIconURI);
							}
						}
					}
				}
			}
		}

		for (MTrimContribution trimBarContribution : application.getTrimContributions()) {
			for (MTrimElement trimElement : trimBarContribution.getChildren()) {
				if (trimElement instanceof MToolBar toolBar) {
					for (MHandledToolItem toolItem : getToolItems(toolBar)) {
						setThemedIcon(toolItem, toolItem.getIconURI(), themedKey(toolItem), toolItem::setIconURI);
					}
				}
			}
		}

		for (MMenuContribution menuContributions : application.getMenuContributions()) {
			for (MMenuElement element : menuContributions.getChildren()) {
				setMenuIcons(element);
			}
		}
	}

	/**
	 * Items with no tags at all are dropped here; tagged items with no themedIcon tag drop out
	 * later, because their key is null.
	 */
	private List<MHandledToolItem> getToolItems(MToolBar toolBar) {
		if (toolBar == null || toolBar.getChildren() == null) {
			return List.of();
		}

		return toolBar.getChildren().stream()
				.filter(MHandledToolItem.class::isInstance)
				.map(MHandledToolItem.class::cast)
				.filter(item -> !item.getTags().isEmpty())
				.toList();
	}

	private List<MHandledMenuItem> getMenuItemsFromToolItem(MHandledToolItem toolItem) {
		if (toolItem.getMenu() == null) {
			return List.of();
		}

		return toolItem.getMenu().getChildren().stream()
				.filter(MHandledMenuItem.class::isInstance)
				.map(MHandledMenuItem.class::cast)
				.filter(item -> !item.getTags().isEmpty())
				.toList();
	}

	private void setMenuIcons(MMenuElement element) {
		if (element instanceof MMenu menu) {
			setThemedIcon(menu, menu.getIconURI(), themedKey(menu), menu::setIconURI);
			for (MMenuElement child : menu.getChildren()) {
				setMenuIcons(child);
			}
		} else if (element instanceof MHandledMenuItem menuItem) {
			setThemedIcon(menuItem, menuItem.getIconURI(), themedKey(menuItem), menuItem::setIconURI);
		}
	}

	/**
	 * The icon is written only when the new URI differs, so running the pass again on an element
	 * changes nothing.
	 */
	private void setThemedIcon(MUIElement element, String currentURI, String key, Consumer<String> setIcon) {
		if (key == null || key.isEmpty())
			return;

		// An element without a contributor URI gets no icon path, so its icon is kept.
		String uri = buildUri(element.getContributorURI(), key);
		if (uri == null || uri.isBlank() || uri.equals(currentURI))
			return;
		setIcon.accept(uri);
	}

	/**
	 * The first tag with the prefix wins. A tag holding only the prefix gives an empty key, which
	 * setThemedIcon skips.
	 */
	private String themedKey(MUIElement element) {
		if (element.getTags() == null)
			return null;
		for (String tag : element.getTags()) {
			if (tag == null || !tag.startsWith(TAG_PREFIX))
				continue;
			return tag.substring(TAG_PREFIX.length()).trim();
		}
		return null;
	}

	private String buildUri(String bundle, String key) {
		if (bundle == null)
			return null;
		// Only the value "dark" picks the dark folder; any other value, null included, picks the
		// light one.
		String folderName = "dark".equals(DBThemeManager.getIconThemeFolder()) ? DARK_FOLDER : LIGHT_FOLDER;
		return "%s%s%s%s%s".formatted(bundle, ICONS_FOLDER, folderName, key, EXT);
	}

	/**
	 * Copies the persisted disabled icon into transient data on the UI thread. A rendered ToolItem
	 * whose data is an IContributionItem is then updated so that it shows the icon.
	 */
	private void setDisabledIcon(MHandledToolItem toolItem) {
		String disabledIconURI = toolItem.getPersistedState().get(IPresentationEngine.DISABLED_ICON_IMAGE_KEY);
		if (disabledIconURI != null && !disabledIconURI.isBlank()) {
			Display.getDefault().asyncExec(() -> {
				toolItem.getTransientData().put(IPresentationEngine.DISABLED_ICON_IMAGE_KEY, disabledIconURI);
				Object widget = toolItem.getWidget();
				if (widget instanceof ToolItem itemWidget) {
					Object data = itemWidget.getData();
					if (data instanceof IContributionItem contributionItem) {
						contributionItem.update();
					}
				}
			});
		}
	}
}
