package brilato.modules.skill;

import java.util.UUID;

/**
 * A skill that the controller did not start
 */
public class RemoteModuleSkill extends ModuleSkill {

    public RemoteModuleSkill(String name) {
        // The name serves as the id too; each object gets a new random instance.
        super(name, name, UUID.randomUUID().toString());
    }

    /**
     * Only lets the skill go: it sees MonitorSkillTerminate itself
     */
    @Override
    public boolean terminate(boolean terminateNow) {
        return true;
    }
}
