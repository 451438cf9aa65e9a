// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api;

import java.util.ArrayList;
import java.util.List;

/** What every API has: the authentication types it accepts, its users and groups, and whether it is served. */
public class Api {

    private List<ApiAuthType> authTypes = new ArrayList<>();
    private List<String> users = new ArrayList<>();
    private List<String> groups = new ArrayList<>();
    private boolean enabled = true;

    public List<ApiAuthType> getAuthTypes() { return authTypes; }

    public void setAuthTypes(List<ApiAuthType> authTypes) { this.authTypes = authTypes; }

    public List<String> getUsers() { return users; }

    public void setUsers(List<String> users) { this.users = users; }

    public List<String> getGroups() { return groups; }

    public void setGroups(List<String> groups) { this.groups = groups; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
