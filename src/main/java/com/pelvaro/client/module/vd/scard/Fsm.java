/*
 * Base state machine that keeps states in a list indexed by position. Subclasses fill the list in
 * initializeStates, which runs lazily on the first event if no state has been added. Each event
 * goes to the current state, whose return value becomes the new current index.
 */
package com.pelvaro.client.module.vd.scard;

import java.util.Vector;

public abstract class Fsm
{
    Vector states = new Vector();
    int stateIndex = 0;
    private String _name;

    Fsm(String name)
    {
        _name = name;
    }

    void addState(FsmState state)
    {
        states.add(state);
    }

    void setStateIndex(int index)
    {
        stateIndex = index;
    }

    public int getCurrentStateIndex()
    {
        return stateIndex;
    }

    public String getCurrentStateName()
    {
        // Throws an index error if states have not been added yet.
        return  ((FsmState)states.get(stateIndex)).getName();
    }

    public String getName()
    {
        return _name;
    }

    public String getStateName(int state)
    {
        return  ((FsmState)states.get(state)).getName();
    }

    protected abstract void initializeStates();

    public void processEvent(FsmEvent event) throws Exception
    {
        if (states.size() == 0)
        {
            initializeStates();
        }
        // The returned index must be a valid position in states, or the next event fails.
        stateIndex = ((FsmState)states.elementAt(stateIndex)).processEvent(event);
}

    protected void setCurrentStateIndex(int state)
    {
        stateIndex = state;
    }
}
