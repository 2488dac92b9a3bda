// Stand-in for the Notes client's com.ibm.workplace.notes.ipc.IDispatcherService: the OSGi service the Notes
// client registers; its presence tells the plug-in that it runs inside Notes.
package com.ibm.workplace.notes.ipc;

public interface IDispatcherService {
}
