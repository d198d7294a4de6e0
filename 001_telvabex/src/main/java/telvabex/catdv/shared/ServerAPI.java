package telvabex.catdv.shared;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ServerAPI extends Remote {
}
