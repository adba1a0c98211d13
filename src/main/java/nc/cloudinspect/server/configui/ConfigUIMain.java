package nc.cloudinspect.server.configui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nc.cloudinspect.server.utils.OsTypeCheck;

/**
 * <p>
 * @Description: 服务端图形化配置 - 主类
 */
public class ConfigUIMain extends JFrame {
    private static final long serialVersionUID = 6002491806306106291L;

    /**
     * Mouse position inside the frame at press time, shared by the drag listeners below.
     */
    private static int x;
    private static int y;
    private ServerConfigUI serverConfigUI;

    /**
     * 获取服务配置面板，首次调用时创建。
     * @return serverConfigUI
     */
    public ServerConfigUI getServerConfigUI() {
        // Created on first call. The constructor's call makes it the content pane's first
        // component.
        if (serverConfigUI == null) {
            serverConfigUI = new ServerConfigUI();
        }
        return serverConfigUI;
    }

    /**
     * 构造服务配置界面。
     */
    public ConfigUIMain() {
        // The window is 340 pixels tall on Windows and 310 elsewhere.
        if (OsTypeCheck.isWindows()) {
            this.setSize(new Dimension(500, 340));
        }else{
            this.setSize(new Dimension(500, 310));
        }
        // 获取屏幕大小
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // 设置窗口位置
        this.setLocation((int) screenSize.getWidth() / 6, (int) screenSize.getHeight() / 6);
        Container container = this.getContentPane();
        container.add(getServerConfigUI());
        String title = "云巡检服务配置";
        this.setTitle(title);
        // Centres the window on screen. It runs after setSize, so the final size is used.
        this.setLocationRelativeTo(null);
        this.setVisible(true);
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // 禁止窗口调整大小
        this.setResizable(false);
        // The icon must sit beside this class in the same package on the classpath.
        ImageIcon imageIcon = new ImageIcon(getClass().getResource("icon_homepage_pic.png"));
        this.setIconImage(imageIcon.getImage());
    }

    public static void main(String[] args) {
        // 日志输出到执行目录的当前文件夹
        System.setProperty("log.home", "");
        if(OsTypeCheck.isWindows()){
            System.setProperty("CONSOLE_LOG_CHARSET", "GBK");
        }else{
            System.setProperty("CONSOLE_LOG_CHARSET", "UTF-8");
        }
        // 设置字体
        FontSet.setFont();
        // The frame and its listeners are built on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final ConfigUIMain frame = new ConfigUIMain();
                frame.setBackground(Color.WHITE);
                frame.getContentPane().setBackground(Color.WHITE);
                frame.addMouseListener(new MouseAdapter() {
                    //鼠标按下事件
                    public void mousePressed(MouseEvent e) {
                        x = e.getX();
                        y = e.getY();
                    }
                });
                frame.addMouseMotionListener(new MouseMotionAdapter() {
                    //鼠标拖动事件
                    public void mouseDragged(MouseEvent e) {
                        // Moves the frame by the drag distance. For example, a press at (10,5)
                        // dragged to (30,15) moves it 20 right and 10 down.
                        frame.setLocation(frame.getX() + e.getX() - x, frame.getY() + e.getY() - y);
                        frame.repaint();
                    }
                });
                // Replaces the constructor's EXIT_ON_CLOSE, so only windowClosing decides whether
                // the program exits.
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Relies on the config panel being component 0 of the content pane.
                        ServerConfigUI serverConfigure = (ServerConfigUI) frame.getContentPane()
                                .getComponent(0);
                        boolean changed = serverConfigure.hasChanged();
                        if (changed) {
                            int option = JOptionPane.showConfirmDialog(null,
                                    "云巡检服务配置数据未保存，确定关闭？", "提示",
                                    JOptionPane.YES_NO_OPTION
                            );
                            // Yes exits the program. No, or closing the dialog, leaves the window
                            // open.
                            if(option == JOptionPane.YES_OPTION){
                                if (e.getWindow() != frame) {
                                    return;
                                }
                                frame.dispose();
                                System.exit(0);
                            } else if (option == JOptionPane.NO_OPTION) {
                                if (e.getWindow() == frame) {
                                    return;
                                }
                            }
                        } else {
                            if (e.getWindow() != frame) {
                                return;
                            }
                            frame.dispose();
                            System.exit(0);
                        }
                    }
                });
            }
        });
    }
}
