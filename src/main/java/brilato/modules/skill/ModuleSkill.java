/*
 * Holds what the controller tracks for a connected skill: its id, name and instance, plus a paused
 * flag. Subclasses decide what stopping the skill does.
 */
package brilato.modules.skill;

/**
 * The skill that is connected to the controller
 */
public abstract class ModuleSkill {

    private final String id;
    private final String name;
    private final String instance;
    /**
     * Starts false; only pause and resume change it.
     */
    private boolean paused;

    protected ModuleSkill(String id, String name, String instance) {
        this.id = id;
        this.name = name;
        this.instance = instance;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInstance() {
        return instance;
    }

    /**
     * @return true once the skill is stopped
     */
    public abstract boolean terminate(boolean terminateNow);

    public boolean pause() {
        // Returns whether the call changed the state, so pausing an already paused skill returns
        // false.
        boolean changed = !paused;
        paused = true;
        return changed;
    }

    public boolean resume() {
        // Likewise true only when the skill was paused before; a second resume in a row returns
        // false.
        boolean changed = paused;
        paused = false;
        return changed;
    }

    public boolean isPaused() {
        return paused;
    }
}
