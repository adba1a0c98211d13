package nc.cloudinspect.server.configui;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

import nc.cloudinspect.server.logger.Logger;

/**
 * 弹出列表支持横向滚动的JComboBox
 */
public class AutoCompleteJComboBox<T> extends JComboBox<T>{
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1198383730453972400L;

	/**
	 * Swaps in an inner class named "My" + the UI's simple class name. Only MyMetalComboBoxUI
	 * exists, so any other look-and-feel fails the lookup. The error is logged and the original UI
	 * is kept.
	 */
	@Override
	public void setUI(ComboBoxUI ui) {
		// A null UI skips the lookup and is passed straight to super.
		if(ui!=null){
			// 按UI类名查找对应的内部替换类，找不到时使用原UI
			Class<? extends ComboBoxUI> c = ui.getClass();
			String myClass = "nc.cloudinspect.server.configui.AutoCompleteJComboBox$My"+c.getSimpleName();

			try {
				ComboBoxUI myUI = (ComboBoxUI) Class.forName(myClass).getDeclaredConstructor().newInstance();
				super.setUI(myUI);
				return;
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
			}
		}
		super.setUI(ui);
	}

	/**
	 * Found by reflection from setUI. Keep this exact name, this package and a no-arg constructor,
	 * or the lookup fails.
	 */
	protected static class MyMetalComboBoxUI extends MetalComboBoxUI {
		@Override
		protected ComboPopup createPopup() {
			return new MyComboPopup(comboBox);
		}
	}

	private static class MyComboPopup extends BasicComboPopup {

		/**
		 * 序列化ID
		 */
		private static final long serialVersionUID = 7895209095652238581L;

		public MyComboPopup(JComboBox<Object> combo) {
			super(combo);
		}

		@Override
		public JScrollPane createScroller() {
			// A horizontal scrollbar lets long entries scroll instead of being clipped.
			return new JScrollPane(this.list,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}

	}
}
