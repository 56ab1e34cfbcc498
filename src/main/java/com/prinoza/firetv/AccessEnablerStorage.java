/*
 * Static holders for an AccessEnabler and its wrapper; nothing shown here assigns them.
 */
package com.prinoza.firetv;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.prinoza.firetv.sso.AccessEnablerWrapper;

public class AccessEnablerStorage {
    public static AccessEnabler accessEnabler;
    public static AccessEnablerWrapper accessEnablerWrapper;
}
