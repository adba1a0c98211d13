/*
 * Value object with five spare string fields and a timestamp, each paired with a static constant
 * holding its lowercase key, for subclasses to inherit.
 */
package nc.cloudinspect.server.inspect.vo;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over the six instance fields only, not
 * over the static constants.
 */
@Data
public class BaseVO {

    /**
     * 预留字段1
     */
    public static String DEF1 = "def1";

    /**
     * 预留字段2
     */
    public static String DEF2 = "def2";

    /**
     * 预留字段3
     */
    public static String DEF3 = "def3";

    /**
     * 预留字段4
     */
    public static String DEF4 = "def4";

    /**
     * 预留字段5
     */
    public static String DEF5 = "def5";

    /**
     * 时间戳
     */
    public static String TS = "ts";

    /**
     * 预留字段1
     */
    private String def1;

    /**
     * 预留字段2
     */
    private String def2;

    /**
     * 预留字段3
     */
    private String def3;

    /**
     * 预留字段4
     */
    private String def4;

    /**
     * 预留字段5
     */
    private String def5;

    /**
     * 时间戳
     */
    private String ts;
}
