package com.pelvaro.client.module.vd.scard;

import java.util.HashMap;
import java.util.Map;

/**
 * One state of a state machine: a transition for each event id it handles, and a default one for
 * the others.
 */
public class FsmState
{
    private final Fsm fsm;
    private final int index;
    private final String name;
    private final Map<Integer, FsmTransition> transitions = new HashMap<Integer, FsmTransition>();
    private FsmTransition defaultTransition;

    public FsmState(Fsm fsm, int index, String name)
    {
        this.fsm = fsm;
        this.index = index;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void addTransition(int eventId, FsmTransition transition)
    {
        transitions.put(eventId, transition);
    }

    public void setDefaultTransition(FsmTransition transition)
    {
        defaultTransition = transition;
    }

    /**
     * Runs the transition for the event's id, or the default one; without either the machine
     * stays in this state.
     *
     * @return the index of the next state.
     */
    public int processEvent(FsmEvent event) throws Exception
    {
        FsmTransition transition = transitions.get(event.getId());
        if (transition == null)
        {
            transition = defaultTransition;
        }
        return transition != null ? transition.execute(event) : index;
    }
}
