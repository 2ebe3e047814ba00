/*
 * Holds the module that sign-in acts on. activeModuleId is 0 until setActiveModule runs.
 */
package app.core.data.forum;

public class ModuleManager {
  public long activeModuleId;

  public void setActiveModule(long moduleId) {
    activeModuleId = moduleId;
  }
}
