package brilato.autobehavior

import brilato.event.EventSystem
import brilato.event.actions.ActionAutoBehaviorDefault

/**
 * Tells the firmware to bring its automatic behaviour back to its defaults
 */
fun setDefault() = EventSystem.send(ActionAutoBehaviorDefault())
