/*
 * Finds installed services that answer the PICK_PLUGIN action, wraps each in a subclass picked by
 * the prefix of its id, and talks to it over a bound remote interface. Binding is lazy: connect or
 * send starts it, and onServiceConnected registers the callback, reads the version, then either
 * notifies the ready listener or sends the command held back by the bind. The fields service,
 * connection and readyCallback carry this state between the binder callbacks and the public
 * methods. Remote failures go to the error listener, if one is set, as a formatted message naming
 * the category.
 */
package app.dranovo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import plugin.remote.service.api.IPluginCallback;
import plugin.remote.service.api.IPluginService;

/**
 * An instance of an installed package
 */

public abstract class Plugin {

    private String name, category, pluginId;
    /**
     * Stays -1 until a connection reads it from the service.
     */
    private int version = -1;
    private IPluginService service;
    private IPluginCallback callback;
    private PluginConnection connection;
    private ReadyListener readyCallback = null;
    private ErrorListener errorCallback = null;

    protected Plugin(String category, String name, String pluginId) {
        // The same adapter is registered with every service this plugin binds to, so remote
        // messages arrive at onMessage.
        callback = new PluginCallbackAdapter(this);
        this.category = category;
        this.name = name;
        this.pluginId = pluginId;
    }

    /**
     * Clears the binding state, including the pending ready listener. The error listener is kept;
     * only detach clears it.
     */
    private void disconnect(){
        if ( connection != null ) AppBWGo.instance.unbindService(connection);
        service = null;
        connection = null;
        readyCallback = null;
    }

    String getName(){
        return name;
    }
    String getCaption(){
        // Caption and description come from the service as strings under ids -1 and -2. Like every
        // query, they need a bound service.
        return queryString(-1);
    }
    String getDescription(){
        return queryString(-2);
    }
    int getVersion(){
        return version;
    }
    String getCategory(){ return category; }

    boolean isConnected(){
        return service != null;
    }
    Bitmap queryBitmap(int id){
        Bitmap result = null;
        // Calls the service directly, so this needs the plugin to be connected first.
        try { result = service.getBitmap(id); }
        catch (RemoteException e){
            if ( errorCallback != null ) { errorCallback.onError(String.format( AppBWGo.instance.getString(R.string.plugin_err_fmt),getCategory())); }
        }

        return result;
    }

    static Plugin create(String pluginId){
        Plugin p = null;
        // The category is the text before the first underscore. For "GOBOT_x", i is 5, the
        // category is "GOBOT", and ++i makes the last argument "GOBOT_". An id with no underscore
        // or an unknown category gives null.
        int i = pluginId.indexOf('_');
        if ( i >= 0 ){
            String category = pluginId.substring(0,i);
            if ( category.equals("TURNBASED") ) {
                p = new OnlineGame(pluginId,"TURNBASED",pluginId.substring(0,++i));
            } else if (category.equals("GOBOT")){
                p = new LocalGame(pluginId,"GOBOT",pluginId.substring(0,++i));
            }
        }
        return p;
    }

    void detach(){
        disconnect();
        errorCallback = null;
        onDetached();
    }

    /* Establish a link with the server. */
    private void bindAndSend(int what, String arg){
        // Does nothing if already bound. The command waits in the new PluginConnection until
        // onServiceConnected runs.
        if ( service != null ) return;
        connection = new PluginConnection(what,arg);
        final Intent intent = new Intent("mco.prj.srv.bwplugin.PICK_PLUGIN");
        intent.addCategory(category);
        Intent explicitIntent = resolveService(AppBWGo.instance,intent);
        // If no single service resolves, the pending connection is dropped, and the command is
        // never sent.
        if (explicitIntent != null) AppBWGo.instance.bindService(explicitIntent,connection,Context.BIND_AUTO_CREATE);
        else connection = null;
    }

    private Intent resolveService(Context context, Intent service){
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> defaultServices = pm.queryIntentServices(service, 0);
        // Exactly one matching service is needed. Zero or several show a toast with the count, and
        // nothing is bound.
        if( defaultServices == null || defaultServices.size() != 1){
            ToastHelper.showToast( String.format(AppBWGo.instance.getString(R.string.err_load_plugin_fmt),category,
                    (defaultServices == null ? 0 : defaultServices.size())), false, Toast.LENGTH_LONG);
            return null;
        }
        ResolveInfo serviceInfo = defaultServices.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        final ComponentName component = new ComponentName(packageName,className);
        // The copy keeps the action and category and adds a component. Android 5.0 and later
        // reject implicit intents passed to bindService.
        Intent explicitService = new Intent(service);
        explicitService.setComponent(component);
        return explicitService;
    }

    static List<Plugin> loadPlugins(){
        List<Plugin> result = new ArrayList<>();
        PackageManager pm = AppBWGo.instance.getPackageManager();
        Intent intent = new Intent("mco.prj.srv.bwplugin.PICK_PLUGIN");
        intent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        // GET_RESOLVED_FILTER fills each ResolveInfo.filter, which is needed to read the
        // categories below.
        List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);

        for (int i = 0; i < services.size() ; ++i){
            IntentFilter filter = services.get(i).filter;
            if ( filter != null ) {
                Iterator<String> itcat = filter.categoriesIterator();
                if ( itcat.hasNext() ) {
                    // Only the first category of each filter is used as the plugin id. Whatever
                    // create returns is added as is.
                    Plugin plugin = Plugin.create(itcat.next());
                    result.add(plugin);
                }
            }
        }
        return result;
    }

    protected abstract void onMessage(int msg_id, int msgArg, String msgString);
    protected abstract void onConnected();
    protected abstract void onDetached();

    protected String queryString(int id){
        String result = null;
        try { result = service.get(id); }
        catch (RemoteException e){
            if ( errorCallback != null ) { errorCallback.onError(String.format( AppBWGo.instance.getString(R.string.plugin_err_fmt),getCategory()));}
        }
        return result;
    }

    void send(int what, String arg){
        try {
            // When unbound, the command is held by the new connection and sent once the service
            // connects. Otherwise it goes out at once.
            if ( service == null ){ bindAndSend(what,arg); }
            else { service.send(what,arg); }
        } catch (RemoteException e){
            if ( errorCallback != null ) { errorCallback.onError(String.format( AppBWGo.instance.getString(R.string.plugin_err_fmt),getCategory()));}
        }
    }

    void connect( ReadyListener listener ){
        connectAndNotify(listener,false);
    }

    /**
     * If already connected, the listener is called only when notify is true. If not, a bind with
     * command -1 is started, and onServiceConnected calls the listener once the connection is
     * made.
     */
    void connectAndNotify( ReadyListener listener, boolean notify ){
        readyCallback = listener;
        if ( isConnected() ){
            if ( notify ) readyCallback.onReady(this);
        } else {
            bindAndSend(-1,null);
        }
    }

    /* Interface allowing to get notifications when the service has been connected. */
    public static interface ReadyListener {
        public void onReady(Plugin sender);
    }

    public static interface ErrorListener {
        public void onError(String errMsg);
    }

    /**
     * Carries one pending command. A negative command means "just connect and notify"; any other
     * value is sent once bound.
     */
    private class PluginConnection implements ServiceConnection {

        int command;
        String argument;

        PluginConnection(int cmd, String arg){
            command = cmd;
            argument = arg;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            service = IPluginService.Stub.asInterface(boundService);
            try{
                // The callback is registered and the version read before anything else, so
                // listeners and commands see a ready plugin.
                service.registerCallback(callback);
                version = service.getVersion();
                if ( command < 0 ) {
                    onConnected();
                    if (readyCallback != null) {
                        readyCallback.onReady(Plugin.this);
                        // The listener is cleared after its call, so it fires once per connect.
                        readyCallback = null;
                    }
                }  else {
                    // For a real command, onConnected and the ready listener are not called.
                    service.send(command,argument);
                }
            } catch (RemoteException e){
                if (errorCallback != null) {
                    errorCallback.onError(String.format(AppBWGo.instance.getString(R.string.plugin_err_fmt),getCategory()));
                }
            }
            // A connection that a later bind replaced before it connected releases its own
            // binding once its command is sent; the later connection keeps the service bound.
            if (connection != null && connection != this) AppBWGo.instance.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system dropped the service, so all binding state is reset. The next send or
            // connect binds again.
            disconnect();
        }
    }

}
