/*
 * Stand-in for the Koofr Java client's Self (net.koofr.api): the signed-in user as the server
 * describes it.
 */
package net.koofr.api.rest.v2.data;

public class Self {
    public String id;
    public String firstName;
    public String lastName;
    public String email;
}
