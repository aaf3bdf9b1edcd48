/*
 * Stand-in for androidx.mediarouter.media.MediaRouteSelector (androidx.mediarouter, not served), under the short
 * name the app uses (c.o.m.t; t.a = MediaRouteSelector.Builder). Holds the control categories a MediaRouter
 * callback is registered for.
 */
package c.o.m;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class t {
  private final List<String> categories;

  private t(List<String> categories) {
    this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
  }

  /** MediaRouteSelector.getControlCategories. */
  public List<String> getControlCategories() {
    return categories;
  }

  /** MediaRouteSelector.matchesControlFilters: true when the route supports one of the categories. */
  boolean matches(u.i_2 route) {
    for (String category : categories) {
      if (route.J(category)) return true;
    }
    return false;
  }

  /** MediaRouteSelector.Builder. */
  public static final class a {
    private final List<String> categories = new ArrayList<>();

    /** addControlCategory. */
    public a b(String category) {
      if (category == null) throw new IllegalArgumentException("category must not be null");
      if (!categories.contains(category)) categories.add(category);
      return this;
    }

    /** build. */
    public t d() {
      return new t(categories);
    }
  }
}
