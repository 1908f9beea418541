/*
 * JPA entity for a cast member, keyed by a string id and holding a name; JPA uses the protected
 * no-argument constructor.
 */
package demo;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Actor {

    @Id
    private String id;
    private String name;

    protected Actor() {
        // noop
    }

    public Actor(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
