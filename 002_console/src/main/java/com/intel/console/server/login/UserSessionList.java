/*
 * Keeps weak references to HTTP sessions keyed by user type and name, so collected sessions drop
 * out on the next scan, and reports which sessions of a user go beyond a per-user limit. Every
 * read and change of the shared list is synchronized on the list itself.
 */
package com.intel.console.server.login;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

public class UserSessionList {
    
    /**
     * The weak reference does not keep the session alive; a collected entry stays in the list
     * until a later add scans it.
     */
    static class UserSession {
        final int userType;
        final String userName;
        final WeakReference<HttpSession> httpSession;
        
        UserSession(int userType, String userName, HttpSession httpSession) {
            this.userType = userType;
            this.userName = userName;
            this.httpSession = new WeakReference<HttpSession>(httpSession);
        }
    }
    
    private final int maxSessionPerUser;
    private final List<UserSession> userSessionList;
    
    public UserSessionList(int maxSessionPerUser) {
        this.maxSessionPerUser = maxSessionPerUser;
        this.userSessionList = new LinkedList<UserSession>();
    }
    
    // Adds the session and drops entries whose session was collected.
    // If the user now has more than maxSessionPerUser sessions,
    // returns the oldest ones beyond the limit, otherwise null.
    public List<HttpSession> addUserSession(int userType, String userName, HttpSession httpSession) {   
        List<HttpSession> sessionList = new LinkedList<HttpSession>();
        // Locking the list guards the add, the scan and the removals below against concurrent add
        // and remove calls.
        synchronized(userSessionList) {
            userSessionList.add(new UserSession(userType, userName, httpSession));
            // find the old sessions of the user and cleanup vacant slots
            for (Iterator<UserSession> it = userSessionList.iterator(); it.hasNext();) {
                UserSession userSession = it.next();
                HttpSession existing = userSession.httpSession.get();
                // Collected sessions are pruned during the same scan that gathers this user's
                // sessions.
                if (existing == null) {
                    it.remove();
                } else if (userType == userSession.userType && 
                           userName != null && userName.equals(userSession.userName)) {
                    // A match needs the same type and an equal non-null name; a null userName
                    // matches nothing, not even the entry just added.
                    sessionList.add(existing);
                }
            }
        }
        // Entries are gathered in insertion order, oldest first, so with a limit of 2 and four
        // live sessions, subList(0, 2) returns the two oldest.
        if (sessionList.size() > maxSessionPerUser) {
            return sessionList.subList(0, sessionList.size() - maxSessionPerUser);
        }
        
        return null;
    }
    
    public void removeUserSession(HttpSession httpSession) {
        synchronized(userSessionList) {
            for (Iterator<UserSession> it = userSessionList.iterator(); it.hasNext();) {
                UserSession userSession = it.next();
                // Compares by identity and removes only the first entry holding this session.
                if (userSession.httpSession.get() == httpSession) {
                    it.remove();
                    break;
                }
            }
        }
    }
    
}
