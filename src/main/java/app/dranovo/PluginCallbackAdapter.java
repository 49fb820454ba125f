/*
 * Passes each message the remote service delivers on to the owning Plugin's onMessage.
 */
package app.dranovo;

import plugin.remote.service.api.IPluginCallback;

class PluginCallbackAdapter extends IPluginCallback.Stub {

    final Plugin owner;

    PluginCallbackAdapter(Plugin theOwner){
        owner = theOwner;
    }
    @Override
    public void onMessage(int msg_id, int msgArg, String msgString){
        owner.onMessage(msg_id, msgArg, msgString);
    }

}
