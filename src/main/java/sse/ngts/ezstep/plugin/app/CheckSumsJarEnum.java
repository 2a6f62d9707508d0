/*
 * Lists the jar file names whose SM3 checksums are logged at startup; each constant holds one
 * name, which is matched as a suffix of class path entries.
 */
package sse.ngts.ezstep.plugin.app;

public enum CheckSumsJarEnum {

    EZSOFT_APP("ezsoft_app.jar"),
    EZSOFT_CSCONN("ezsoft_csconn.jar"),
    EZSTEP_APP("ezstep_app.jar"),
    EZSTEP_CORE("ezstep_core.jar"),
    EZSTEP_DATABASE("ezstep_database.jar"),
    EZSTEP_PARSER("ezstep_parser.jar"),
    EZSTEP_VIEW("ezstep_view.jar");
    private String jarName;

    CheckSumsJarEnum(String jarName) {
        this.jarName = jarName;
    }

    // 获取 jar包名称
    public String getJarName() {
        return jarName;
    }
}
