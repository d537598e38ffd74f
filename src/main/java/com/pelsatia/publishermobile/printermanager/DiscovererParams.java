package com.pelsatia.publishermobile.printermanager;

/**
 * Class for passing params to printer detecting task
 */
class DiscovererParams {
    /**
     * Timeout reaches DatagramSocket.setSoTimeout in milliseconds, where 0 means waiting forever.
     */
    public DiscovererParams(int timeout, IPrintersDetectionNotifiable detectingObject) {
        Timeout = timeout;
        DetectingObject = detectingObject;
    }

    /**
     * timeout for detection
     */
    int Timeout;

    /**
     * object for notifications about end of detection.
     */
    IPrintersDetectionNotifiable DetectingObject;

}
