package nc.cloudinspect.server.configui;

import java.awt.Font;
import java.util.Collections;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

import nc.cloudinspect.server.logger.Logger;

/**
 * <p>
 * @Description: 服务端图形化配置 - 字体设置（无雅黑字体时由Java的Dialog字体代替）
 */
public class FontSet {

	/** 标签字体 */
	public static final Font LABEL_FONT = new Font("Microsoft YaHei", Font.PLAIN, 12);

	/**
	 * 开启文字抗锯齿，使用Metal外观（AutoCompleteJComboBox按其UI类替换弹出列表），并将Swing默认字体设为标签字体
	 */
	public static void setFont() {
		// 文字抗锯齿（无桌面环境时默认关闭，中文小字号显示不全），可用 -Dawt.useSystemAAFontSettings 另设
		System.setProperty("awt.useSystemAAFontSettings", System.getProperty("awt.useSystemAAFontSettings", "on"));
		try {
			// Metal draws many controls in bold by default; turning that off keeps them at the
			// plain weight of LABEL_FONT.
			UIManager.put("swing.boldMetal", Boolean.FALSE);
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		} catch (Exception e) {
			// A look-and-feel failure is only logged, and the font defaults below are still
			// replaced.
			Logger.error(FontSet.class, e.getMessage(), e);
		}
		FontUIResource font = new FontUIResource(LABEL_FONT);
		// Only entries that already hold a FontUIResource are replaced, so keys holding other
		// types are left alone.
		for (Object key : Collections.list(UIManager.getDefaults().keys())) {
			if (UIManager.get(key) instanceof FontUIResource) {
				UIManager.put(key, font);
			}
		}
	}
}
