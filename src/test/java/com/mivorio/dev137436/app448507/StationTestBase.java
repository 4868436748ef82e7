package com.mivorio.dev137436.app448507;

import org.junit.After;
import org.junit.Before;

/**
 * Runs the station stand-in on the port the app's station list names, and the app's host.
 */
abstract class StationTestBase {

    StationServer station;
    AppHost host;

    @Before
    public void startStation() throws Exception {
        station = new StationServer(18683);
        station.start();
        host = new AppHost();
    }

    @After
    public void stopStation() {
        station.stop();
    }
}
