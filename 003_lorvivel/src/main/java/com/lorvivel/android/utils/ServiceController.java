/*
 * Turns each intent delivered to LorvivelService into a command through CommandFactory and runs it
 * according to the command's flags. It owns a SensorWakeupDetector created with the service, which
 * release() frees.
 */
package com.lorvivel.android.utils;

import android.content.Intent;

import com.lorvivel.android.object.wakeup.SensorWakeupDetector;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.command.ServiceCommand;
import com.lorvivel.command.CommandFactory;

public class ServiceController {
  protected LorvivelService service;
  private SensorWakeupDetector wakeup;

  public ServiceController(LorvivelService service) {
    this.service = service;
    wakeup = new SensorWakeupDetector(service);
  }

  /**
   * Only the intent is used to pick the command.
   */
  public void handleIntent(Intent intent, int flags, int startId) {
    ServiceCommand serviceCommand = CommandFactory.createCommand(service, intent);
    dispatchTask(serviceCommand);
  }

  /**
   * A command that requires authentication runs executeOnline2 at once and skips both the offline
   * step and the network check. Other commands run their offline part first. They run the online
   * part only when a network is available; otherwise it is recorded as pending with a reason. A
   * null command does nothing.
   */
  protected void dispatchTask(ServiceCommand serviceCommand) {
    if (serviceCommand != null) {
      if (serviceCommand.requiresAuthentication()) {
        serviceCommand.executeOnline2();
        return;
      }
      if (serviceCommand.runsOffline()) {
        serviceCommand.executeOffline();
      }
      if (serviceCommand.runsOnline()) {
        if (DeviceUtils.isNetworkAvailable(service)) {
          serviceCommand.executeOnline2();
        } else {
          serviceCommand.addPendingWithReason("No internet connection detected, not sending "+ serviceCommand.commandType);
        }
      }
    }
  }

  public void release() {
    wakeup.release();
  }
}
