// Stand-in for the Notes client's com.ibm.rcp.csiviews.util.IApplicationType: marks a Notes application part.
package com.ibm.rcp.csiviews.util;

public interface IApplicationType {
}
