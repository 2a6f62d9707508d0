/*
 * Writes the outcome of a monitor command to the configured result file as two sections: [RESULT]
 * with code and description, and [TIME] with the command's own time as Agent and the current local
 * time as OES. A single lazily created instance holds the file name read from EzStepConfig when it
 * is constructed.
 */
package sse.ngts.ezstep.plugin.app.monitor;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sse.ngts.ezstep.core.config.EzStepConfig;

public class CmdResultWriter
{
  private static CmdResultWriter instance = null;

  private String fileName = EzStepConfig.getInstance().getMonitorCmdResFile();

  private String ls = System.getProperty("line.separator");

  private String eq = " = ";

  public static synchronized CmdResultWriter getInstance()
  {
    if (instance == null)
      instance = new CmdResultWriter();
    return instance;
  }

  /**
   * Synchronized so calls from different threads never interleave; each call recreates the file,
   * replacing the previous result instead of appending to it.
   */
  public synchronized void updCmdResult(int code, String message, String time)
    throws IOException
  {
    StringBuffer sb = new StringBuffer();
    sb.append("[RESULT]").append(this.ls);
    sb.append("Code").append(this.eq).append(code).append(this.ls);
    sb.append("Description").append(this.eq).append(message).append(this.ls);
    sb.append(this.ls);
    sb.append("[TIME]").append(this.ls);
    sb.append("Agent").append(this.eq).append(time).append(this.ls);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss,SSS");
    sb.append("OES").append(this.eq).append(sdf.format(new Date())).append(this.ls);

    FileWriter fw = null;
    try {
      fw = new FileWriter(this.fileName);
      fw.write(sb.toString());
      fw.flush();
      fw.close();
    }
    catch (IOException ie) {
      // On a write failure the writer is closed, any close error is swallowed, and the original
      // exception is rethrown to the caller.
      if (fw != null)
        try {
          fw.close();
        }
        catch (IOException ex)
        {
        }
      throw ie;
    }
  }

  private CmdResultWriter()
  {
  }
}
