// Stand-in for the host server's SDK: how a principal lookup is done.
package com.bralatix.sdk.admin;

public class LookupOptions {
    private boolean findInactiveUsers;
    private boolean includeServerGroups;
    private boolean emailAddressLookupOkay;
    private boolean usersRequireTeampageAccount;
    private int maxResults = 50;

    public LookupOptions() {}

    public LookupOptions(boolean findInactiveUsers, boolean includeServerGroups, boolean emailAddressLookupOkay,
            boolean usersRequireTeampageAccount, int maxResults) {
        this.findInactiveUsers = findInactiveUsers;
        this.includeServerGroups = includeServerGroups;
        this.emailAddressLookupOkay = emailAddressLookupOkay;
        this.usersRequireTeampageAccount = usersRequireTeampageAccount;
        this.maxResults = maxResults;
    }

    public boolean getFindInactiveUsers() {
        return findInactiveUsers;
    }

    public boolean getIncludeServerGroups() {
        return includeServerGroups;
    }

    public boolean getEmailAddressLookupOkay() {
        return emailAddressLookupOkay;
    }

    /** Only users with a host account are found. */
    public boolean getUsersRequireTeampageAccount() {
        return usersRequireTeampageAccount;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
