package com.welvizo.smartwalkietalkie.shout;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.MediaControl.EncodeConfig;

/**
 * Icecast source settings. The defaults are the test server's mount that TestFragment listens to.
 */
public class Config extends EncodeConfig {

    public Config() {
        host(GlobalVars.Domain).port(8010).mount("mp3list").username("source").password("hackme");
    }

    boolean connect(SourceClient client) {
        return client.connect(host, port, username, password, mount);
    }
}
