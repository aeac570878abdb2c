/*
 * Ties a controller-side skill entry to a skill process started on this machine, so that stopping
 * the skill ends that process.
 */
package brilato.modules.skill;

public class LocalModuleSkill extends ModuleSkill {

    private final SkillProcess process;

    public LocalModuleSkill(SkillProcess process) {
        // The id and name come from the folder's skill info and the instance from the process, so
        // each SkillProcess object gives its own instance.
        super(process.getSkillInfo().getId(), process.getSkillInfo().getName(), process.getInstance());
        this.process = process;
    }

    @Override
    public boolean terminate(boolean terminateNow) {
        if (terminateNow)
            process.terminateNow();
        else
            process.terminate();
        // Returns true as soon as the stop is requested; neither branch waits for the process to
        // exit.
        return true;
    }
}
