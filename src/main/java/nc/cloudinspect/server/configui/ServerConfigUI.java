/*
 * A Swing panel that edits the inspection service's port and the settings for each product home
 * directory, and runs start, stop and restart scripts from the working directory. initconfig reads
 * the port from the application properties. It also builds a map from each home directory in the
 * directory-map XML to a HomeConfigInfoVO, taking the flags from that directory's server XML and
 * setting properties. The lazy get* builders create the widgets from that map. Picking a directory
 * loads its record into the checkboxes and prop combo, and saving writes the widgets to the files
 * and then to the record, which the change checks compare against. Every button handler runs its
 * work in the Swing listener call, so its dialogs and waits hold the panel until they return.
 */
package nc.cloudinspect.server.configui;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.Thread.State;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ServerService;
import nc.cloudinspect.server.service.ump.UMPService;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.server.config.IXMLOperatorCallback;
import nc.cloudinspect.server.ump.server.config.Server;
import nc.cloudinspect.server.utils.CommandsUtils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.OsTypeCheck;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;
import nc.cloudinspect.server.vo.DirMapVO;
import nc.cloudinspect.server.vo.DirMapsVO;

/**
 * Holds two independent edit areas: the port area is compared against configInfo, and the
 * home-directory area is compared against currHomeConf.
 */
public class ServerConfigUI extends JPanel {
	
	private static final long serialVersionUID = -1003909608368801250L;
	
	/**
	 * Every button handler moves focus here after it finishes, so focus leaves the button that was
	 * just re-enabled.
	 */
	private JLabel mainLB;
	private JTextField portTF = null;
	private JButton checkBT = null;
	private JButton saveConfBT = null;
	private JButton startBT = null;
	private JButton stopBT = null;
	private JButton restartBT = null;
	
	private JComboBox<String> homeDirCB = null;
	private JButton browseBT = null;
	private JCheckBox ismainCB = null;
	private JCheckBox isprodCB = null;
	private JComboBox<String> propCB = null;
	private JButton delHomeConfBT = null;
	private JButton saveHomeConfBT = null;
	
	/**
	 * Snapshot of the on-disk settings used as the baseline for change checks; initconfig replaces
	 * it with a new object on each load.
	 */
	private ConfigInfoVO configInfo = null;
	
	/**
	 * Only written by checkPortChanged, so it holds the result of the most recent port comparison.
	 */
	private boolean portChanged;
	
	/**
	 * The record shown in the checkboxes and prop combo, or null when nothing is selected; it is
	 * the same object held in the home map, so saving into it also updates the map.
	 */
	private HomeConfigInfoVO currHomeConf = null;
	private boolean homeConfChanged;
	
	/**
	 * initconfig must run first because the widget getters read configInfo when they create the
	 * port text and the directory list.
	 */
	public ServerConfigUI() {
		initconfig();
		initialize();
	}
	
	/**
	 * Every repaint replaces configInfo with a fresh read from disk, so port comparisons use the
	 * file contents; the widgets and currHomeConf are not rebuilt, so currHomeConf can still point
	 * at a record from the previous map.
	 */
	@Override
	public void repaint() {
		initconfig();
		super.repaint();
	}
		
	/**
	 * The || short-circuits, so when the port differs checkHomeConfChanged is not called and
	 * homeConfChanged keeps its previous value.
	 */
	public boolean hasChanged() {
		return checkPortChanged() || checkHomeConfChanged();
	}
	
	/**
	 * Compares trimmed field text with the trimmed stored port, so " 8080 " against "8080" counts
	 * as unchanged; with no configInfo it reports false.
	 */
	public boolean checkPortChanged() {
		portChanged = false;
		if(null != configInfo) {
			String portNew = StringUtils.trim(getPortTF().getText());
			String portOld = StringUtils.trim(configInfo.getServicePort());
			if(!StringUtils.equals(portNew, portOld)) {
				portChanged = true;
			}
		}
		return portChanged;
	}
	
	/**
	 * Each widget value is turned into the same text form the files use before comparing: a
	 * checkbox becomes "true" or "false", and the prop combo index becomes its decimal text, e.g.
	 * index 1 becomes "1". Any single difference marks the record changed; with no current record
	 * it reports false.
	 */
	public boolean checkHomeConfChanged() {
		
		homeConfChanged = false;
		if(null != currHomeConf) {
			String ismainNew = getIsmainCB().isSelected() ? "true" : "false";
			String ismainOld = currHomeConf.getIsMain();
			if(!StringUtils.equals(ismainNew, ismainOld)) {
				homeConfChanged = true;
			}
			
			String isprodNew = getIsprodCB().isSelected() ? "true" : "false";
			String isprodOld = currHomeConf.getIsProd();
			if(!StringUtils.equals(isprodNew, isprodOld)) {
				homeConfChanged = true;
			}
			
			String propNew = "" + getPropCB().getSelectedIndex();
			String propOld = currHomeConf.getPropSource();
			if(!StringUtils.equals(propNew, propOld)) {
				homeConfChanged = true;
			}
		}
		
		return homeConfChanged;
	}
	
	/**
	 * Builds a new ConfigInfoVO from the application properties and the directory-map XML; when
	 * the map file is not a regular file, the home map stays empty.
	 */
	private void initconfig() {
		
		ConfigInfoVO infos = new ConfigInfoVO();
		
		String port = PropertiesUtils.getValueByKey(ConstantVO.APP_FILE_PATH, "server.port");
		infos.setServicePort(port);
		
		Map<String, HomeConfigInfoVO> homeConfigMap = new HashMap<>();
		infos.setHomeConfigMap(homeConfigMap);
		
		File mapFile = FileUtils.createFile(ConstantVO.CONFIG_FILE_MAP);
		if(mapFile.exists() && mapFile.isFile()) {
			ConfigureParserUtils configureParserUtils = new ConfigureParserUtils(ConstantVO.CONFIG_FILE_MAP);
			try {
				DirMapsVO oldMaps = configureParserUtils.LoadBeanFromXml(DirMapsVO.class, null);
				List<DirMapVO> dirMapList = oldMaps.getDirmap();
				// A map file with no entries gives a null list, which is treated as empty.
				if(dirMapList == null){
					dirMapList = new ArrayList<>();
				}
				for(DirMapVO oldMap : dirMapList){
					String nchome = oldMap.getNchome();
					String configPath = oldMap.getConfigpath();
					
					// Starts from the defaults main=true, prod=false, propSource "0"; the server
					// XML and setting properties below overwrite them only where they give a
					// non-null value.
					HomeConfigInfoVO homeInfo = new HomeConfigInfoVO();
					homeInfo.setHomeDir(nchome);
					homeInfo.setConfigDir(configPath);
					homeInfo.setIsMain("true");
					homeInfo.setIsProd("false");
					homeInfo.setPropSource("0");
					// Keyed by home directory, so a later entry with the same home replaces the
					// earlier one.
					homeConfigMap.put(nchome, homeInfo);
					
					// This inner try keeps one unreadable server XML from stopping the loop; that
					// entry simply keeps its default flags.
					try {
						String serverConfigPath = configPath + ConstantVO.SERVER_CONFIG;
						ConfigureParserUtils confUtils = new ConfigureParserUtils(serverConfigPath);
						Server server = confUtils.LoadBeanFromXml(Server.class, null);
						
						if(null != server) {
							String ismain = server.getIsmaster();
							if(null != ismain) {
								homeInfo.setIsMain(ismain);
							}
							String isprod = server.getIsprod();
							if(null != isprod) {
								homeInfo.setIsProd(isprod);
							}
						}
					} catch (Exception e) {
						Logger.error(this.getClass(), e.getMessage(), e);
					}
					
					// propSource comes from the setting properties in the entry's config directory
					// and is later used as the prop combo index.
					String filePath = configPath + ConstantVO.SETTING_PROP;
					String propSource = PropertiesUtils.getValueByKey(filePath, "propSource");
					if(null != propSource) {
						homeInfo.setPropSource(propSource);
					}
				}
			} catch (Exception e) {
				// A failure while loading the map file ends the loop, but the entries already put
				// in the map stay.
				Logger.error(this.getClass(), e.getMessage(), e);
			}
		}
		
		// Assigned only after loading completes, so the previous configInfo stays in use until the
		// new one is fully built.
		configInfo = infos;
	}
	
	/**
	 * A null layout means every child must be placed with setBounds, which getServiceConfigPanel
	 * does for all of them.
	 */
	private void initialize() {
		
		setLayout(null);
		
		add(getServiceConfigPanel());
	}
	
	/**
	 * Builds the single child panel: a title row, the port row with its buttons, a separator, then
	 * the home-directory rows, all placed by absolute coordinates.
	 */
	private JPanel getServiceConfigPanel() {
		
		//create the config panel
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
		
		mainLB = new JLabel("云巡检服务");
		mainLB.setFont(new Font("Microsoft YaHei", Font.BOLD, 16));
		mainLB.setVerticalAlignment(SwingConstants.BOTTOM);
		mainLB.setHorizontalAlignment(SwingConstants.RIGHT);
		mainLB.setForeground(new Color(222, 113, 13));
		panel.add(mainLB);
		
		JLabel versionLB = null;
		// The version label is added only when both version and date are non-empty; if the lookup
		// fails, the error is logged and the label is left out, and the layout step below skips
		// it.
		try {
			ServerService service = new ServerService();
			JSONObject json = service.getVersion();
			String version = json.getString("version");
			String versionDate = json.getString("versionDate");
			if(!StringUtils.isAnyEmpty(version, versionDate)) {
				versionLB = new JLabel("（" + version + " " + versionDate + " Jre17）");
				versionLB.setFont(FontSet.LABEL_FONT);
				versionLB.setVerticalAlignment(SwingConstants.BOTTOM);
				versionLB.setHorizontalAlignment(SwingConstants.LEFT);
				versionLB.setForeground(new Color(222, 113, 13));
				panel.add(versionLB);
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), "获取版本信息异常：" + e.getMessage(), e);
		}
		
		JLabel portLB = new JLabel("服务端口：");
		portLB.setFont(FontSet.LABEL_FONT);
		portLB.setVerticalAlignment(SwingConstants.CENTER);
		portLB.setHorizontalAlignment(SwingConstants.RIGHT);
		portLB.setForeground(new Color(102, 102, 102));
		panel.add(portLB);
		// The lazy getters return the same instances each time, so the layout block can call them
		// again to position what was added here.
		panel.add(getPortTF());
		
		panel.add(getCheckBtn());
		panel.add(getSaveConfBtn());
		panel.add(getStartBtn());
		panel.add(getStopBtn());
		panel.add(getRestartBtn());
		
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setForeground(Color.GRAY);
		panel.add(separator);
		
		JLabel homeLB = new JLabel("产品目录：");
		homeLB.setFont(FontSet.LABEL_FONT);
		homeLB.setVerticalAlignment(SwingConstants.CENTER);
		homeLB.setHorizontalAlignment(SwingConstants.RIGHT);
		homeLB.setForeground(new Color(102, 102, 102));
		panel.add(homeLB);
		panel.add(getHomeDirCB());
		panel.add(getBrowseBtn());
		
		JLabel masterLB = new JLabel("主节点：");
		masterLB.setFont(FontSet.LABEL_FONT);
		masterLB.setVerticalAlignment(SwingConstants.CENTER);
		masterLB.setHorizontalAlignment(SwingConstants.RIGHT);
		masterLB.setForeground(new Color(102, 102, 102));
		panel.add(masterLB);
		panel.add(getIsmainCB());
		
		JLabel prodLB = new JLabel("正式环境：");
		prodLB.setFont(FontSet.LABEL_FONT);
		prodLB.setVerticalAlignment(SwingConstants.CENTER);
		prodLB.setHorizontalAlignment(SwingConstants.RIGHT);
		prodLB.setForeground(new Color(102, 102, 102));
		panel.add(prodLB);
		panel.add(getIsprodCB());
		
		JLabel propLB = new JLabel("prop来源：");
		propLB.setFont(FontSet.LABEL_FONT);
		propLB.setVerticalAlignment(SwingConstants.CENTER);
		propLB.setHorizontalAlignment(SwingConstants.RIGHT);
		propLB.setForeground(new Color(102, 102, 102));
		panel.add(propLB);
		panel.add(getPropCB());
		
		panel.add(getDelHomeConfBtn());
		panel.add(getSaveHomeConfBtn());
		
		//layout
		panel.setBounds(0, 0, 500, 310);
		mainLB.setBounds(50, 20, 90, 20);
		if(null != versionLB) {
			versionLB.setBounds(140, 20, 200, 20);
		}
		
		portLB.setBounds(100, 50, 80, 20);
		getPortTF().setBounds(180, 50, 200, 20);
		
		getCheckBtn().setBounds(120, 80, 60, 25);
		getSaveConfBtn().setBounds(205, 80, 60, 25);
		// The three icon buttons are 30 wide at x 290, 320 and 350, so together they end at 380,
		// the same right edge as the port field (180 + 200).
		getStartBtn().setBounds(290, 80, 30, 25);
		getStopBtn().setBounds(320, 80, 30, 25);
		getRestartBtn().setBounds(350, 80, 30, 25);
		
		separator.setBounds(0, 125, 500, 1);
		
		homeLB.setBounds(100, 145, 80, 20);
		// The combo is 180 wide from x=180 and ends at 360, where the 20-wide browse button
		// starts, so this row also ends at 380.
		getHomeDirCB().setBounds(180, 145, 180, 20);
		getBrowseBtn().setBounds(360, 145, 20, 20);
		
		masterLB.setBounds(100, 175, 80, 20);
		getIsmainCB().setBounds(180, 175, 20, 20);
		
		prodLB.setBounds(100, 205, 80, 20);
		getIsprodCB().setBounds(180, 205, 20, 20);
		
		// This label starts 10 to the left and is 10 wider than the others, so its right edge
		// still lands on 180.
		propLB.setBounds(90, 235, 90, 20);
		getPropCB().setBounds(180, 235, 200, 20);
		
		getDelHomeConfBtn().setBounds(120, 265, 60, 25);
		getSaveHomeConfBtn().setBounds(205, 265, 60, 25);
		
		return panel;
	}
	
	/**
	 * The text is taken from configInfo only when the field is first created; later reloads of
	 * configInfo do not change it.
	 */
	private JTextField getPortTF() {
		
		if(null == portTF) {
			portTF = new JTextField();
			portTF.setToolTipText("请输入云巡检服务端口");
			portTF.setForeground(new Color(102, 102, 102));
			portTF.setText(null == configInfo ? null : configInfo.getServicePort());
		}
		
		return portTF;
	}
	
	private JButton getCheckBtn() {
		
		if(null == checkBT) {
			checkBT = new JButton("检测");
			checkBT.setForeground(Color.WHITE);
			checkBT.setBackground(new Color(83, 124, 255));
			checkBT.setBorder(null);
			checkBT.setToolTipText("云巡检服务端配置检测");
			// The button stays disabled while checkConf runs and is re-enabled afterwards, even
			// when checkConf returns early.
			checkBT.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					checkBT.setEnabled(false);
					checkConf();
					checkBT.setEnabled(true);
					mainLB.requestFocus();
				}
			});
		}
		
		return checkBT;
	}
	
	/**
	 * Runs three checks in order and stops at the first failure: file permissions on the server
	 * jar, port syntax, then whether the port is already in use.
	 */
	private void checkConf() {
		
		boolean authoritypass = checkAuthority();
		if(!authoritypass){
			return;
		}
		
		String portNew = StringUtils.trim(getPortTF().getText());
		// An invalid port gets a separate message for empty input, and the field is restored to
		// the stored port.
		if(!StringUtils.checkPort(portNew)) {
			if(StringUtils.isEmpty(portNew)){
				JOptionPane.showMessageDialog(null, "云巡检服务端口不能为空！", "错误", JOptionPane.ERROR_MESSAGE);
			}else{
				JOptionPane.showMessageDialog(null, "云巡检服务端口【" + portNew + "】不合法！", "错误", JOptionPane.ERROR_MESSAGE);
			}
			getPortTF().setText(configInfo.getServicePort());
			getPortTF().requestFocus();
			return;
		}
		
		// The parse relies on checkPort having accepted the text above.
		boolean isUsed = CommandsUtils.isPortUsing(null, Integer.parseInt(portNew));
		
		if(isUsed) {
			String pid = CommandsUtils.getPidByPort(portNew);
			String msg = "端口【" + portNew + "】已被进程【" + pid + "】占用！！";
			// When the service itself is running, the message says the port may belong to the
			// service, but it is still shown as an error and the check stops.
			boolean isRunning = CommandsUtils.isRunning();
			if(isRunning) {
				msg = "端口【" + portNew + "】已被进程【" + pid + "】占用！如果是当前云巡检服务端的进程，请忽略！" +
						"另外，一台服务器上启动一个云巡检服务端即可。";
			}
			JOptionPane.showMessageDialog(null, msg, "错误", JOptionPane.ERROR_MESSAGE);
			return;
		} 
		
		// Reached only when permissions are present, the port is valid and the port is free.
		JOptionPane.showMessageDialog(null, "检测完成，未发现异常！", "成功", JOptionPane.INFORMATION_MESSAGE);
	}
	
	private JButton getSaveConfBtn() {
		
		if(null == saveConfBT) {
			saveConfBT = new JButton("保存");
			saveConfBT.setForeground(Color.WHITE);
			saveConfBT.setBackground(new Color(83, 124, 255));
			saveConfBT.setBorder(null);
			saveConfBT.setToolTipText("云巡检服务端配置保存");
			saveConfBT.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					saveConfBT.setEnabled(false);
					saveConf();
					saveConfBT.setEnabled(true);
					mainLB.requestFocus();
				}
			});
		}
		
		return saveConfBT;
	}
	
	/**
	 * Writes server.port only when the trimmed text differs from the stored port and passes
	 * checkPort; updating configInfo afterwards makes the next checkPortChanged return false. An
	 * unchanged port shows the success message without writing anything.
	 */
	private void saveConf() {
		
		if(checkPortChanged()) {
			String portNew = StringUtils.trim(getPortTF().getText());
			if(StringUtils.checkPort(portNew)) {
				PropertiesUtils.writeProperties(ConstantVO.APP_FILE_PATH, "server.port", portNew);
				configInfo.setServicePort(portNew);
				JOptionPane.showMessageDialog(null, "云巡检服务端配置保存成功！", "提示", JOptionPane.INFORMATION_MESSAGE);
			} else {
				if(StringUtils.isEmpty(portNew)){
					JOptionPane.showMessageDialog(null, "云巡检服务端口不能为空！", "错误", JOptionPane.ERROR_MESSAGE);
				}else{
					JOptionPane.showMessageDialog(null, "云巡检服务端口【" + portNew + "】不合法！", "错误", JOptionPane.ERROR_MESSAGE);
				}
				// An invalid port is not saved, and the field is restored to the stored value.
				getPortTF().setText(configInfo.getServicePort());
				getPortTF().requestFocus();
			}
		} else {
			JOptionPane.showMessageDialog(null, "云巡检服务端配置保存成功！", "提示", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	private JButton getStartBtn() {
		
		if(null == startBT) {
			startBT = new JButton();
			startBT.setForeground(Color.WHITE);
			startBT.setBackground(Color.WHITE);
			ImageIcon icon = new ImageIcon(getClass().getResource("icon_start.png"));
			icon.setImage(icon.getImage().getScaledInstance(15, 15, Image.SCALE_DEFAULT));
			startBT.setIcon(icon);
			startBT.setToolTipText("启动服务");
			startBT.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					startBT.setEnabled(false);
					startService();
					startBT.setEnabled(true);
					mainLB.requestFocus();
				}
			});
		}
		
		return startBT;
	}
	
	/**
	 * Does nothing if the service is already running. An unsaved port change needs confirmation,
	 * and even then the service is checked and started against the saved port from configInfo, not
	 * the field text.
	 */
	private void startService() {
		
		boolean isRunning = CommandsUtils.isRunning();
		if(isRunning) {
			JOptionPane.showMessageDialog(null, "云巡检服务端已启动", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		if(checkPortChanged()) {
			int option = JOptionPane.showConfirmDialog(null, "云巡检服务配置数据未保存，确定启动服务？",
					"提示", JOptionPane.YES_NO_OPTION);
			if(option != JOptionPane.YES_OPTION){
				return;
			}
		}
		
		String servicePort = configInfo.getServicePort();
		boolean isUsed = CommandsUtils.isPortUsing(null, Integer.parseInt(servicePort));
		
		if(isUsed) {
			String pid = CommandsUtils.getPidByPort(servicePort);
			String errMsg = "服务端口【" + servicePort + "】已被进程【" + pid + "】占用！";
			Logger.error(this.getClass(), errMsg);
			JOptionPane.showMessageDialog(null, errMsg, "失败", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			// The script is run on a separate thread, and Worker bounds the wait for the script
			// process to two seconds; the finally block closes the process on both paths,
			// including the early return in the catch.
			Thread startThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Process process = null;
					try {
						if (OsTypeCheck.isWindows()) {
							// With start, cmd opens the script in its own window and returns
							// without waiting for the script to finish.
							process = Runtime.getRuntime().exec("cmd.exe /c start .\\startup.bat");
						} else {
							String[] cmd = new String[] {"/bin/bash", "-c", "./startup.sh"};
							process = Runtime.getRuntime().exec(cmd);
						}
						Worker worker = new Worker(process);
						worker.start();
						// Waits at most 2000 ms for the script process; after that the thread
						// moves on whether or not the script has ended.
						worker.join(2000);
					} catch (Exception e) {
						String errMsg = "云巡检服务端启动异常：" + e.getMessage();
						Logger.error(this.getClass(), errMsg, e);
						JOptionPane.showMessageDialog(null, errMsg, "失败", JOptionPane.ERROR_MESSAGE);
						return;
					}finally{
						CommandsUtils.closeProcess(process);
					}
				}
			});
			
			startThread.start();
			
			// Polls in 2-second steps, so a start thread that ends after 2.1 s is seen as finished
			// at the 4 s check; this wait holds the listener call.
			while(startThread.getState() != State.TERMINATED){
				Thread.sleep(2000);
			}
			
			// Success is judged only by isRunning after the script; a failed start runs a silent
			// stop so that no partial service is left behind.
			boolean isStarted = CommandsUtils.isRunning();
			if(isStarted) {
				JOptionPane.showMessageDialog(null, "云巡检服务端启动成功", "成功", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, "云巡检服务端启动失败", "失败", JOptionPane.INFORMATION_MESSAGE);
				stopService(true);
			}
		} catch (Exception e) {
			String errMsg = "云巡检服务端启动异常：" + e.getMessage();
			Logger.error(this.getClass(), errMsg, e);
			JOptionPane.showMessageDialog(null, errMsg, "失败", JOptionPane.ERROR_MESSAGE);
			stopService(true);
		}
	}
	
	private JButton getStopBtn() {
		
		if(null == stopBT) {
			stopBT = new JButton();
			stopBT.setForeground(Color.WHITE);
			stopBT.setBackground(Color.WHITE);
			ImageIcon icon = new ImageIcon(getClass().getResource("icon_stop.png"));
			icon.setImage(icon.getImage().getScaledInstance(15, 15, Image.SCALE_DEFAULT));
			stopBT.setIcon(icon);
			stopBT.setToolTipText("停止服务");
			stopBT.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					stopBT.setEnabled(false);
					stopService(false);
					stopBT.setEnabled(true);
					mainLB.requestFocus();
				}
			});
		}
		
		return stopBT;
	}
	
	/**
	 * Runs ./stop.bat or ./stop.sh from the working directory. isSilent suppresses every dialog,
	 * and it is set when stopping is used as cleanup after a failed start or restart.
	 */
	private void stopService(boolean isSilent) {
		
		String suffix = OsTypeCheck.isWindows() ? ".bat" : ".sh";
		String filePath = "." + "/" + "stop" + suffix;
		File file = new File(filePath);
		if(file.exists()) {
			try {
				if(OsTypeCheck.isWindows()) {
					// On Windows the wait covers the cmd process, which returns once start has
					// launched the script, not the stop script itself.
					new ProcessBuilder("cmd", "/c", "start", ".\\stop" + suffix).inheritIO().start().waitFor();
				} else {
					String[] cmd = new String[] {"/bin/bash", "-c", filePath};
					// The bash script runs with inherited IO, and waitFor blocks until it exits.
					new ProcessBuilder(cmd).inheritIO().start().waitFor();
				}
				if(!isSilent) {
					JOptionPane.showMessageDialog(null, "云巡检服务端停止服务成功！", "提示", JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (Exception e) {
				String errMsg = "云巡检服务端停止服务异常：" + e.getMessage();
				Logger.error(this.getClass(), errMsg, e);
				if(!isSilent) {
					JOptionPane.showMessageDialog(null, errMsg, "错误", JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			if(!isSilent) {
				JOptionPane.showMessageDialog(null, "未找到停止服务脚本文件【" + filePath + "】！", "错误", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private JButton getRestartBtn() {
		
		if(null == restartBT) {
			restartBT = new JButton();
			restartBT.setForeground(Color.WHITE);
			restartBT.setBackground(Color.WHITE);
			ImageIcon icon = new ImageIcon(getClass().getResource("icon_restart.png"));
			icon.setImage(icon.getImage().getScaledInstance(15, 15, Image.SCALE_DEFAULT));
			restartBT.setIcon(icon);
			restartBT.setToolTipText("重启服务");
			restartBT.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					restartBT.setEnabled(false);
					restartService();
					restartBT.setEnabled(true);
					mainLB.requestFocus();
				}
			});
		}
		
		return restartBT;
	}
	
	/**
	 * Unlike start, there is no check here for a running service or a busy port; an unsaved port
	 * change only needs confirmation before the restart script runs.
	 */
	private void restartService() {
		
		if(checkPortChanged()) {
			int option = JOptionPane.showConfirmDialog(null, "云巡检服务配置数据未保存，确定重启服务？",
					"提示", JOptionPane.YES_NO_OPTION);
			if(option != JOptionPane.YES_OPTION){
				return;
			}
		}
		
		String suffix = OsTypeCheck.isWindows() ? ".bat" : ".sh";
		String filePath = "." + "/" + "restart" + suffix;
		File file = new File(filePath);
		if(file.exists()) {
			try {
				if(OsTypeCheck.isWindows()) {
					// The script is launched without waiting; success is judged by the polling
					// loop below.
					new ProcessBuilder("cmd", "/c", "start", ".\\restart" + suffix).inheritIO().start();
				} else {
					String[] cmd = new String[] {"/bin/bash", "-c", filePath};
					new ProcessBuilder(cmd).inheritIO().start();
				}
				
				// poll until the service is up, at most 30 times
				boolean isStarted = false;
				int count = 0;
				// Up to 30 polls 2 seconds apart, so a restart gets at most about 60 seconds to
				// show as running before it is treated as failed.
				while(!isStarted && count < 30) {
					Thread.sleep(2000);
					isStarted = CommandsUtils.isRunning();
					count++;
				}
				
				if(isStarted) {
					JOptionPane.showMessageDialog(null, "云巡检服务端重启成功", "成功", JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(null, "云巡检服务端重启失败", "失败", JOptionPane.INFORMATION_MESSAGE);
					// A restart that never shows as running is followed by a silent stop.
					stopService(true);
				}
			} catch (Exception e) {
				String errMsg = "云巡检服务端重启异常：" + e.getMessage();
				Logger.error(this.getClass(), errMsg, e);
				JOptionPane.showMessageDialog(null, errMsg, "错误", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(null, "未找到重启服务脚本文件【" + filePath + "】！", "错误", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Choosing a directory looks up its record by the selected text and loads it into the widgets;
	 * a text with no record gives null, which resets the widgets to their defaults.
	 */
	private JComboBox<String> getHomeDirCB(){
		
		if(null == homeDirCB) {
			homeDirCB = new AutoCompleteJComboBox<String>();
			homeDirCB.setToolTipText("请选择产品目录");
			homeDirCB.setBackground(Color.WHITE);
			homeDirCB.setMaximumRowCount(5);
			homeDirCB.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					String homedir = (String)homeDirCB.getSelectedItem();
					HomeConfigInfoVO homeConfig = configInfo.getHomeConfigMap().get(homedir);
					setHomeConfigInfos(homeConfig);
				}
			});
			
			// Fills the list once, at creation; resetHomeDirCB rebuilds it after directories are
			// added or removed.
			setHomeDirCB();
		}
		
		return homeDirCB;
	}
	
	/**
	 * Fills the list from the map keys and loads the record of the first key directly; the key
	 * order comes from the HashMap, so it is not sorted.
	 */
	private void setHomeDirCB(){
		List<String> homedirList = new ArrayList<>();
		if(null != configInfo) {
			Map<String, HomeConfigInfoVO> homeConfigMap = configInfo.getHomeConfigMap();
			if(homeConfigMap.size() > 0) {
				homedirList.addAll(homeConfigMap.keySet());
			}
			
			if(homedirList.size() > 0) {
				// currHomeConf is still null on this first load, so setHomeConfigInfos shows no
				// save prompt here.
				setHomeConfigInfos(homeConfigMap.get(homedirList.get(0)));
			}
		}
		
		homeDirCB.setModel(new DefaultComboBoxModel<String>(homedirList.toArray(new String[]{})));
		homeDirCB.setSelectedItem(0);
	}
	
	/**
	 * Rebuilds the list from the current map keys and selects either the given record's directory
	 * or the first item; the selection goes through the combo's listener, which loads that record.
	 */
	private void resetHomeDirCB(HomeConfigInfoVO homeConfInfo){
		List<String> homedirList = new ArrayList<>();
		if(null != configInfo) {
			Map<String, HomeConfigInfoVO> homeConfigMap = configInfo.getHomeConfigMap();
			if(homeConfigMap.size() > 0) {
				homedirList.addAll(homeConfigMap.keySet());
			}
		}
		
		homeDirCB.setModel(new DefaultComboBoxModel<String>(homedirList.toArray(new String[]{})));
		
		// With an empty list, getItemAt(0) returns null, so nothing is selected.
		if(null == homeConfInfo) {
			homeDirCB.setSelectedItem(homeDirCB.getItemAt(0));
		} else {
			homeDirCB.setSelectedItem(homeConfInfo.getHomeDir());
		}
	}
	
	/**
	 * Before the widgets are overwritten, the change check runs against the outgoing record and
	 * offers to save it; this must happen before currHomeConf is replaced, or the unsaved edits
	 * would be compared against the new record and lost.
	 */
	private void setHomeConfigInfos(HomeConfigInfoVO homeConfig) {
		
		if(checkHomeConfChanged()) {
			int option = JOptionPane.showConfirmDialog(null, "当前产品目录关联配置信息尚未保存，是否保存？",
					"提示", JOptionPane.YES_NO_OPTION);
			if(option == JOptionPane.YES_OPTION){
				saveHomeConf();
			}
		}
		
		currHomeConf = homeConfig;
		// A null record resets the widgets to the same defaults their getters start with and that
		// initconfig assigns.
		if(null == homeConfig) {
			getIsmainCB().setSelected(true);
			getIsprodCB().setSelected(false);
			getPropCB().setSelectedIndex(0);
		} else {
			homeDirCB.setToolTipText(currHomeConf.getHomeDir());
			getIsmainCB().setSelected(StringUtils.equals("true", currHomeConf.getIsMain()));
			getIsprodCB().setSelected(StringUtils.equals("true", currHomeConf.getIsProd()));
			// propSource is used directly as the combo index, so it must be "0" or "1" to match
			// the two entries.
			getPropCB().setSelectedIndex(Integer.parseInt(currHomeConf.getPropSource()));
		}
	}
	
	
	private JButton getBrowseBtn() {
		
		if(null == browseBT) {
			browseBT = new JButton();
			browseBT.setForeground(Color.WHITE);
			browseBT.setBackground(Color.WHITE);
			ImageIcon icon = new ImageIcon(getClass().getResource("icon_file.png"));
			icon.setImage(icon.getImage().getScaledInstance(15, 15, Image.SCALE_DEFAULT));
			browseBT.setIcon(icon);
			browseBT.setToolTipText("添加产品");
			browseBT.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					browseBT.setEnabled(false);
					browseLocalDir();
					browseBT.setEnabled(true);
					mainLB.requestFocus();
				}
			});
		}
		
		return browseBT;
	}
	
	/**
	 * Accepts a directory only after three checks in order: it is a directory, its prop file
	 * exists, and a product version can be read. A directory that passes and is already known is
	 * just selected; a new one gets a config repo and a record first.
	 */
	private void browseLocalDir() {
		
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		int result = chooser.showOpenDialog(null);
		if(result != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		File selectFile = chooser.getSelectedFile();
		if(!selectFile.isDirectory()) {
			JOptionPane.showMessageDialog(null, "选择的不是产品目录，请重新选择！", "错误", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		String nchome = selectFile.getAbsolutePath();
		String propPath = nchome + ConstantVO.PROP_FILE_PATH;
		File propFile = FileUtils.createFile(propPath);
		if(!propFile.exists()) {
			JOptionPane.showMessageDialog(null, "选择的目录不是标准产品的安装目录（未检测到【" + propFile.getAbsolutePath() + "】文件），请重新选择！", "错误", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		//检查环境
		UMPService ump = new UMPService();
		try {
			String ncVersion = ump.getNCVersion(nchome);
			if(StringUtils.isEmpty(ncVersion)) {
				// The message lists the setup file and the install history file that the version
				// lookup depends on, so the user can check them.
				String filePath = nchome + File.separator + "ncscript" + File.separator + "uapServer(或ria或uap)" + File.separator + "setup.ini";
				String installHistoryPath = nchome + ConstantVO.INSTALL_HISTORY + "或.installhistory2.xml";
				JOptionPane.showMessageDialog(null, "请检查产品安装目录【" + nchome + "】是否正确，以下配置文件是否存在【" + filePath 
						+ "】，文件【" + installHistoryPath + "】中是否有【10】模块的记录！", "错误", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch (Exception e) {
			String errStr = "产品目录【" + nchome + "】获取产品版本异常：" + e.getMessage();
			Logger.error(this.getClass(), errStr, e);
			JOptionPane.showMessageDialog(null, errStr, "错误", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Map<String, HomeConfigInfoVO> homeConfigMap = configInfo.getHomeConfigMap();
		HomeConfigInfoVO homeConfInfo = homeConfigMap.get(nchome);
		// Only a new home directory gets its config repo initialized and defaults set; a directory
		// already in the map keeps its current record.
		if(null == homeConfInfo) {
			try {
				// The config directory is UMPREPO joined with the name FileUtils derives from the
				// home path; delHomeConf rebuilds the same path when it removes the directory.
				String configPath = ConstantVO.UMPREPO + FileUtils.getConfigFilePath(nchome);
				ump.initUMPRepo(nchome, configPath);
				
				homeConfInfo =new HomeConfigInfoVO();
				homeConfInfo.setHomeDir(nchome);
				homeConfInfo.setConfigDir(configPath);
				homeConfInfo.setIsMain("true");
				homeConfInfo.setIsProd("false");
				homeConfInfo.setPropSource("0");
				// The record is put in the map before its files are read, so a failure reading the
				// server XML leaves a record with the defaults; a failure in initUMPRepo returns
				// before anything is added.
				homeConfigMap.put(nchome, homeConfInfo);
				
				try {
					String serverConfigPath = configPath + ConstantVO.SERVER_CONFIG;
					ConfigureParserUtils confUtils = new ConfigureParserUtils(serverConfigPath);
					Server server = confUtils.LoadBeanFromXml(Server.class, null);
					
					if(null != server) {
						String ismain = server.getIsmaster();
						if(null != ismain) {
							homeConfInfo.setIsMain(ismain);
						}
						String isprod = server.getIsprod();
						if(null != isprod) {
							homeConfInfo.setIsProd(isprod);
						}
					}
				} catch (Exception e) {
					Logger.error(this.getClass(), e.getMessage(), e);
				}
				
				String filePath = configPath + ConstantVO.SETTING_PROP;
				String propSource = PropertiesUtils.getValueByKey(filePath, "propSource");
				if(null != propSource) {
					homeConfInfo.setPropSource(propSource);
				}
			} catch (Exception e) {
				String errMsg = "配置文件初始化异常：" + e.getMessage();
				Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(), errMsg, e);
				JOptionPane.showMessageDialog(null, errMsg, "错误", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// Rebuilds the list and selects the chosen directory, which loads its record into the
		// widgets.
		resetHomeDirCB(homeConfInfo);
	}
	
	/**
	 * Starts selected to match the isMain default of "true".
	 */
	private JCheckBox getIsmainCB() {
		
		if(null == ismainCB) {
			ismainCB = new JCheckBox();
			ismainCB.setBackground(Color.WHITE);
			ismainCB.setSelected(true);
		}
		
		return ismainCB;
	}
	
	private JCheckBox getIsprodCB() {
		
		if(null == isprodCB) {
			isprodCB = new JCheckBox();
			isprodCB.setBackground(Color.WHITE);
			isprodCB.setSelected(false);
		}
		
		return isprodCB;
	}
	
	/**
	 * The combo index is stored as propSource, so the order of these two entries must not change.
	 */
	private JComboBox<String> getPropCB(){
		
		if(null == propCB) {
			propCB = new JComboBox<String>();
			String[] select = {"0-产品目录", "1-云巡检配置目录"}; 
			propCB.setModel(new DefaultComboBoxModel<String>(select));
			propCB.setBackground(Color.WHITE);
			propCB.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					// The warning shows only when switching to index 1 for a record whose stored
					// source is "0". When setHomeConfigInfos sets index 1 for a record that
					// already stores "1", no warning appears, because currHomeConf has already
					// been switched.
					if(null != currHomeConf) {
						String propSource = currHomeConf.getPropSource();
						int index = propCB.getSelectedIndex();
						if(index == 1 && StringUtils.equals("0", propSource)){
							JOptionPane.showMessageDialog(null, "请注意：【prop来源】设置为【1-云巡检配置目录】" +
								"需要自行修改prop.xml文件并放到云巡检配置目录下（参考使用指南），非必要建议使用【0-产品目录】！", 
								"警告", JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			});
		}
		
		return propCB;
	}
	
	private JButton getDelHomeConfBtn() {
		
		if(null == delHomeConfBT) {
			delHomeConfBT = new JButton("删除");
			delHomeConfBT.setForeground(Color.WHITE);
			delHomeConfBT.setBackground(new Color(251, 61, 61));
			delHomeConfBT.setBorder(null);
			delHomeConfBT.setToolTipText("产品配置删除");
			delHomeConfBT.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					if(null == currHomeConf) {
						JOptionPane.showMessageDialog(null, "请先选择产品目录！", "错误", JOptionPane.ERROR_MESSAGE);
						return;
					}
					delHomeConfBT.setEnabled(false);
					delHomeConf();
					delHomeConfBT.setEnabled(true);
					mainLB.requestFocus();
				}
			});
		}
		
		return delHomeConfBT;
	}
	
	/**
	 * After confirmation, deletes the home from the directory-map file, optionally deletes its
	 * config and log directories, and then removes it from the in-memory map. If the map file is
	 * missing, nothing is changed, not even in memory.
	 */
	private void delHomeConf() {
		
		String nchome = currHomeConf.getHomeDir();
		
		int option = JOptionPane.showConfirmDialog(null, "确定要删除产品目录【" + nchome + "】？",
				"提示", JOptionPane.YES_NO_OPTION);
		if(option == JOptionPane.YES_OPTION){
			File mapFile = FileUtils.createFile(ConstantVO.CONFIG_FILE_MAP);
			if(mapFile.exists() && mapFile.isFile()) {
				ConfigureParserUtils configureParserUtils = new ConfigureParserUtils(ConstantVO.CONFIG_FILE_MAP);
				try {
					final DirMapsVO oldMaps = configureParserUtils.LoadBeanFromXml(DirMapsVO.class, null);
					// The callback takes the list from the copy loaded just above, removes the
					// first entry whose nchome matches, and sets that list on the data being
					// written back.
					configureParserUtils.updateOrDeleteXML(new IXMLOperatorCallback<DirMapsVO>() {
						@Override
						public void xmlOperatorCallback(DirMapsVO operatorXmlData)
								throws Exception {
							
							List<DirMapVO> dirMapList = oldMaps.getDirmap();
							if(dirMapList == null){
								dirMapList = new ArrayList<>();
							}
							
							DirMapVO delMap = null;
							for(DirMapVO oldMap : dirMapList){
								if(StringUtils.equals(nchome, oldMap.getNchome())) {
									delMap = oldMap;
									// Only the first match is removed; a duplicate entry for the
									// same home stays in the file.
									break;
								}
							}
							
							if(null != delMap) {
								dirMapList.remove(delMap);
							}
							
							operatorXmlData.setDirmap(dirMapList);
						}
					}, DirMapsVO.class, null);
					String configDir = FileUtils.getConfigFilePath(nchome);
					String configPath = ConstantVO.UMPREPO + configDir;
					int keepOption = JOptionPane.showConfirmDialog(null, "确定是否保留关联的配置文件目录【" + configPath + "】？",
							"提示", JOptionPane.YES_NO_OPTION);
					// Only an explicit No deletes the files: both the config directory under
					// UMPREPO and the log directory of the same name under logs.
					if(keepOption == JOptionPane.NO_OPTION){
						//删除配置文件目录
						FileUtils.rebuildDir(configPath);
						FileUtils.deleteFileVoid(configPath);
						//删除对应日志目录
						String logPath = "logs" + File.separator + configDir;
						FileUtils.rebuildDir(logPath);
						FileUtils.deleteFileVoid(logPath);
					}
					UMPService ump = new UMPService();
					ump.copyToLogMap();
					
					if(null != configInfo) {
						Map<String, HomeConfigInfoVO> homeConfigMap = configInfo.getHomeConfigMap();
						// The in-memory map is updated only after the file update has succeeded,
						// so an exception above leaves both the list and the record in place.
						homeConfigMap.remove(nchome);
					}
					
					// A null argument selects the first remaining directory, which loads its
					// record into the widgets.
					resetHomeDirCB(null);
					
				} catch (Exception e) {
					Logger.error(this.getClass(), e.getMessage(), e);
					JOptionPane.showMessageDialog(null, e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	private JButton getSaveHomeConfBtn() {
		
		if(null == saveHomeConfBT) {
			saveHomeConfBT = new JButton("保存");
			saveHomeConfBT.setForeground(Color.WHITE);
			saveHomeConfBT.setBackground(new Color(83, 124, 255));
			saveHomeConfBT.setBorder(null);
			saveHomeConfBT.setToolTipText("产品配置保存");
			saveHomeConfBT.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					if(null == currHomeConf) {
						JOptionPane.showMessageDialog(null, "请先选择产品目录！", "错误", JOptionPane.ERROR_MESSAGE);
						return;
					}
					saveHomeConfBT.setEnabled(false);
					saveHomeConf();
					saveHomeConfBT.setEnabled(true);
					mainLB.requestFocus();
				}
			});
		}
		
		return saveHomeConfBT;
	}
	
	/**
	 * Writes only when the widgets differ from currHomeConf. The flags go into the server XML and
	 * propSource into the setting properties, and the record is updated last, so a failure in
	 * either write leaves the record unchanged and still marked as different. If the properties
	 * write fails, the server XML has already been changed.
	 */
	private void saveHomeConf() {
		
		if(checkHomeConfChanged()) {
			
			String configPath = currHomeConf.getConfigDir();
			
			final String ismainNew = getIsmainCB().isSelected() ? "true" : "false";
			final String isprodNew = getIsprodCB().isSelected() ? "true" : "false";
			final String propNew = "" + getPropCB().getSelectedIndex();
			
			try {
				String serverConfigPath = configPath + ConstantVO.SERVER_CONFIG;
				ConfigureParserUtils confUtils = new ConfigureParserUtils(serverConfigPath);
				confUtils.updateOrDeleteXML(new IXMLOperatorCallback<Server>() {
					public void xmlOperatorCallback(Server operatorXmlData) throws Exception {
						operatorXmlData.setIsmaster(ismainNew);
						operatorXmlData.setIsprod(isprodNew);
					}
				}, Server.class, null);
				
				String filePath = configPath + ConstantVO.SETTING_PROP;
				PropertiesUtils.writeProperties(filePath, "propSource", propNew);
				
				currHomeConf.setIsMain(ismainNew);
				currHomeConf.setIsProd(isprodNew);
				currHomeConf.setPropSource(propNew);
				
				JOptionPane.showMessageDialog(null, "产品目录关联配置信息保存成功！", "提示", JOptionPane.INFORMATION_MESSAGE);
				
			} catch (Exception e) {
				String errMsg = "产品目录关联配置信息保存异常：" + e.getMessage();
				Logger.error(this.getClass(), errMsg, e);
				JOptionPane.showMessageDialog(null, errMsg, "错误", JOptionPane.ERROR_MESSAGE);
			}
			
		} else {
			// When nothing differs, the success message appears without any write.
			JOptionPane.showMessageDialog(null, "产品目录关联配置信息保存成功！", "提示", JOptionPane.INFORMATION_MESSAGE);
		}
		
	}
	
	/**
	 * Checks read, write and execute permission on CloudInspectServer.jar in the working
	 * directory; if the file is missing, all three checks fail. The names of missing rights are
	 * joined without separators, and on Windows the message also asks the user to run as
	 * administrator.
	 */
	private boolean checkAuthority(){
		StringBuffer missingRights = new StringBuffer();
		String osUser = System.getProperty("user.name");
		String msg = "当前用户" + osUser + "没有以下权限:";
		File f = new File("CloudInspectServer.jar");
		if(!f.canRead()){
			missingRights.append("读权限");
		}
		if(!f.canWrite()){
			missingRights.append("写权限");
		}
		if(!f.canExecute()){
			missingRights.append("执行权限");
		}
		// toString never returns null, so only the length test decides the outcome.
		if(missingRights.toString() != null && missingRights.toString().length()>0){
			msg = msg + missingRights.toString();
			if(OsTypeCheck.isWindows()){
				msg = msg + "，,请以管理员身份运行云巡检！";
			}
			JOptionPane.showMessageDialog(null, msg, "错误", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	/**
	 * Waits for a process on its own thread, so the caller can bound the wait with join(timeout);
	 * an interrupted or failed wait is only logged.
	 */
	private class Worker extends Thread {
		private final Process process;

		private Worker(Process process) {
			this.process = process;
		}

		@Override
		public void run() {
			try {
				process.waitFor();
			} catch (Exception e) {
				Logger.error(this.getClass(), e.getMessage(), e);
			}
		}
	}
	
}
