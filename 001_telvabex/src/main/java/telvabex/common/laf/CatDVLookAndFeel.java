/*
 * Defines a Metal look and feel whose inner theme supplies the colours and fonts, plus a static
 * entry point that installs both. The theme is a process-wide Metal setting, so install() affects
 * every window created afterwards. isInstalled lets callers check whether that step took effect.
 */
package telvabex.common.laf;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

/**
 * The applications' own look and feel: Metal with a blue-grey theme and plain (not bold) control
 * fonts. install() makes it the current look and feel.
 */
public class CatDVLookAndFeel extends MetalLookAndFeel {

	private static final long serialVersionUID = 1L;

	private static class Theme extends OceanTheme {
		/**
		 * One instance is shared by controls and menus, so both use the same plain 12-point Dialog
		 * font.
		 */
		private final FontUIResource controlFont = new FontUIResource(Font.DIALOG, Font.PLAIN, 12);

		@Override
		public String getName() {
			return "CatDV";
		}

		@Override
		protected ColorUIResource getPrimary1() {
			// Primary1 to Primary3 run from dark to light blue-grey.
			return new ColorUIResource(0x47, 0x5f, 0x7a);
		}

		@Override
		protected ColorUIResource getPrimary2() {
			return new ColorUIResource(0x8f, 0xa9, 0xc4);
		}

		@Override
		protected ColorUIResource getPrimary3() {
			return new ColorUIResource(0xc4, 0xd3, 0xe2);
		}

		@Override
		public FontUIResource getControlTextFont() {
			return controlFont;
		}

		@Override
		public FontUIResource getMenuTextFont() {
			return controlFont;
		}
	}

	@Override
	public String getName() {
		return "CatDV";
	}

	@Override
	public String getID() {
		return "CatDV";
	}

	@Override
	public String getDescription() {
		return "Metal with a blue-grey theme";
	}

	public static void install() {
		try {
			// The theme is set first because Metal reads the current theme when the look and feel
			// is installed.
			MetalLookAndFeel.setCurrentTheme(new Theme());
			UIManager.setLookAndFeel(new CatDVLookAndFeel());
		}
		catch (Exception ex) {
			// A failure is only printed, and the previous look and feel stays in use.
			System.out.println("Failed to install look and feel: " + ex);
		}
	}

	public static boolean isInstalled() {
		return UIManager.getLookAndFeel() instanceof CatDVLookAndFeel;
	}
}
