package com.weldero.search.index.metadata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UserGlobalsTest {

  /**
   * Users holding several names (as older checkpoints do) keep only their primary one, the
   * highest user too.
   */
  @Test
  public void removeMultiValuesKeepsThePrimaryValueOfEveryUser() {
    UserGlobals users = new UserGlobals();
    UserGlobals.TextUserFieldGlobals names = users.userNameGlobals;
    for (int user = 0; user < 2; user++) {
      users.userIDMap.add(1000 + user);
      names.values.set(user, new String[] {"Bob" + user, "Robert" + user});
      names.values.doneSet();
      names.primaryValue.set(user, 1);
    }
    names.removeMultiValues();
    for (int user = 0; user < 2; user++) {
      assertEquals("Robert" + user, names.get(user));
      assertEquals(1, names.getAll(user).size());
    }
  }
}
