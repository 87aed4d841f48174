/*
 * Abstract handler that also acts as a Listener; subclasses must use the public constructor, since
 * the no-argument one is private.
 */
package app.base2;

import app.config.BaseConfig;
import app.handler.AbstractHandler;
import app.handler.Listener;

public abstract class BaseHandler extends AbstractHandler implements Listener {
    private BaseHandler() {
        super();
    }

    // The config argument is not used.
    public BaseHandler(BaseConfig config){
        this();
    }

}
