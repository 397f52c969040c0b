/*
 * Command that carries just an action type, plus a string response that can be set after
 * construction.
 */
package com.alnedor.cebelcamobi.utils;

public class CommandOther implements Command{
    private CommandTaskFursCall.action actionType;

    /**
     * Null until setStringResponse is called.
     */
    private String stringResponse;

    public CommandOther(CommandTaskFursCall.action actionType){
        this.actionType = actionType;
    }

    @Override
    public CommandTaskFursCall.action getActionType() {
        return actionType;
    }

    public String getStringResponse() {
        return stringResponse;
    }

    public void setStringResponse(String stringResponse) {
        this.stringResponse = stringResponse;
    }
}
