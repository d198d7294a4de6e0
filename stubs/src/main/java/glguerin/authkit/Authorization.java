/*
 * Stand-in for the macOS-only library glguerin.authkit, which no repository serves. It holds only
 * the member that ProcessUtils.authExec calls, so the control panel compiles. The implementation
 * class that ProcessUtils loads by name (glguerin.authkit.imp.macosx.MacOSXAuthorization) is not
 * provided, so every privileged execution fails and is reported as it is off macOS.
 */
package glguerin.authkit;

import java.io.IOException;

public interface Authorization {

	/** Runs the program and arguments with administrator rights. */
	Process execPrivileged(String[] progAndArgs) throws IOException;
}
