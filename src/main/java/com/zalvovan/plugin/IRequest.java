package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/**
 * A request plug-in: hears the lifecycle and the session.
 */
public interface IRequest extends ApplicationCallback, SessionCallback {
}
