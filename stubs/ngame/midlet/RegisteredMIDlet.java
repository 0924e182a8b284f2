// Stand-in for the maker's MIDlet base class, which no registry serves: a MIDlet whose startApp()
// hands on to the game's startRegisteredApp(), and the application name the game sets.
package ngame.midlet;

import javax.microedition.midlet.MIDlet;

public abstract class RegisteredMIDlet extends MIDlet {

    protected String appName;

    protected void startApp() {
        startRegisteredApp();
    }

    public abstract void startRegisteredApp();
}
