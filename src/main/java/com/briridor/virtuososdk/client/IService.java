package com.briridor.virtuososdk.client;

/**
 * A client's connection to the download service.
 */
public interface IService {

    /** Told when the connection to the service is made or lost. */
    interface IConnectionObserver {
        void connected();

        void disconnected();
    }

    void setConnectionObserver(IConnectionObserver observer);

    /** Binds to the service; true when the bind was started. */
    boolean bind();

    void unbind();

    boolean isBound();

    /** The download engine's status. */
    int getStatus() throws ServiceException;

    void pauseDownloads() throws ServiceException;

    void resumeDownloads() throws ServiceException;
}
