/*
 * Formats the build constants into a version string: version and revision joined by a hyphen, plus
 * a bracketed suffix with the build time (and the version, if not the default) when the revision
 * is not a plain integer or the version differs.
 */
package telvabex.catdv.server;

public class BuildVersion {
	public static final String buildTime     = "2019-04-03 08:16:00";
	public static final String buildVersion  = "7.4.3";
	public static final String buildUser     = "builder";
	public static final String buildRevision = "14338";

	public static String getVersion() {
		String v = buildVersion + "-" + buildRevision;
		boolean plainBuildRevision = false;
		try { int br = Integer.parseInt(buildRevision); plainBuildRevision = Integer.toString(br).equals(buildRevision); }
		catch(Exception ex) { }
		boolean isDefault = true;
		if(null != buildVersion && !buildVersion.equals("${version}")) {
			isDefault = buildVersion.equals("7.4.3");
		}
		if(!plainBuildRevision || !isDefault) {
			v += " (";
			if(!isDefault) {
				v += "7.4.3" + " ";
			}
			v += "2019-04-03 08:16:00" + ")";
		}
		return v;
	}
}
