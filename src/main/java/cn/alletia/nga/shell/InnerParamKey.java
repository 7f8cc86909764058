/*
 * Two shared string key constants; nothing in this file uses them.
 */
package cn.alletia.nga.shell;

public class InnerParamKey {

    public static final String VE = "ve";

    public static final String INIT_START_TIME = "initStartTime";

}
