/*
 * Carries the version info that the update check reads from the server; forceUpdate and
 * openBrowser only expose the two flags.
 */
package telvebex.model.update;

/**
 * 服务器上的新版本信息
 */
public class AppUpdateVersion {
    /**
     * UpdateChecker reports a new version only when this is above the installed version code.
     */
    public int VerCode;             //新版本号
    public int CurrVerCode;         //当前发布的版本号
    public String Title;
    public String Content;
    public String Url;              //安装包或下载页地址
    public String UpdateList;       //允许更新的门店号(正则)，空为全部
    public boolean IsForceUpdate;
    public boolean IsOpenBrowser;   //在浏览器中打开 Url 更新

    public boolean forceUpdate() {
        return IsForceUpdate;
    }

    public boolean openBrowser() {
        return IsOpenBrowser;
    }
}
