package asia;

import java.util.ArrayList;

public class ServersSaver { // So we have to save list of servers. And here is our Singleton to save and provide data around application

    private ArrayList<ServerAsia> serverAsias = new ArrayList<>();
    private static ServersSaver mInstance = null;
    private ServersSaver(){};

    /**
     * Created lazily without locking. The callers shown run on the main thread.
     */
    public static ServersSaver getInstance(){
        if(mInstance == null){
            mInstance = new ServersSaver();
        }
        return mInstance;
    }

    public ArrayList<ServerAsia> getServerAsias() {
        return serverAsias;
    }

    /**
     * Copies into the held list instead of keeping the argument, so lists returned earlier see the
     * new contents. A null argument throws in addAll.
     */
    public void setServerAsias(ArrayList<ServerAsia> serverAsias) {
        if(this.serverAsias==null)
            this.serverAsias = new ArrayList<>();
        this.serverAsias.clear();
        this.serverAsias.addAll(serverAsias);
    }
}
