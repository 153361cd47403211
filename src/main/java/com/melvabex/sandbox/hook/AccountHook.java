/*
 * Intercepts calls to the "account" binder service and answers many of them from
 * AccountManagerProxy. installHooks maps service method names to MethodHook subclasses. Most of
 * them check whether the proxy knows the given account or account type. If it does, they call the
 * proxy, store its result and return true; the stored result is null when the reply goes through
 * an IAccountManagerResponse. Otherwise they defer to the base beforeInvoke. The account listing
 * hooks filter entries through SandboxBlockRules and can report one generated "com.google"
 * account, whose name the constructor loads from or saves to a private file and keeps in a static
 * field. AuthenticatorTypesHook instead edits the result after the call.
 */
package com.melvabex.sandbox.hook;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.text.TextUtils;

import com.ixtatec.assistant.AccountManagerProxy;
import com.ixtatec.assistant.SandboxBlockRules;
import com.ixtatec.assistant.ServiceConnectionManager;
import com.melvabex.sandbox.sync.account.AccountWrapper;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class AccountHook extends BinderHookHandler {
    
    /**
     * Static, so it is shared by every AccountHook and by the static hook classes. The listing
     * hooks read it at call time, so they report whatever the last constructor wrote.
     */
    private static String fakeAccountName = "gameassist@gmail.com";

    protected AccountHook(Context hostContext, IInterface origin) {
        super(hostContext, origin, "account");
        // getDir gives a private directory of the host context. Keeping the name in a file there
        // lets later constructions reuse the same account name instead of drawing a new one.
        File dir = hostContext.getDir("gameassist", Context.MODE_PRIVATE);
        File accountFile = new File(dir, "localaccount.bin");
        String savedName = null;
        try {
            // readFile appends a line break after every line
            savedName = readFile(accountFile).trim();
            // Content without the expected suffix is sent to the catch block by this throw, which
            // then makes a fresh name. That includes what readFile returns when the file is
            // missing or unreadable.
            if (!savedName.endsWith("@gmail.com")) {
                throw new Exception();
            }
            fakeAccountName = savedName;
        } catch (Exception e) {
            // Seeded from the clock, so two constructions in the same millisecond draw the same
            // name.
            Random random = new Random(System.currentTimeMillis());
            // These are three letters: nextInt(26) + 65 is an uppercase ASCII code and + 97 a
            // lowercase one. For example, draws of 2, 0 and 25 give 67, 97 and 122, which is
            // "Caz".
            String randomPrefix = String.format("%c%c%c", random.nextInt(26) + 65, random.nextInt(26) + 97,
                    random.nextInt(26) + 97);
            // The prefix becomes part of the format pattern, which works because it holds only
            // letters. %02x prints hex with at least two digits, and both draws can need three.
            // For example, 255 and 1999 append "ff" then "7cf", so the name length varies.
            fakeAccountName = String.format(randomPrefix + "%02x%02x@gmail.com", random.nextInt(1000), random.nextInt(2000));
            try {
                // If the write fails, only the trace is printed. The new name is still used in
                // memory but is not kept, so the next construction will make another.
                FileWriter fileWriter = new FileWriter(accountFile);
                try {
                    fileWriter.write(fakeAccountName);
                } finally {
                    fileWriter.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns the file's lines, each followed by a line break. Any exception, such as a missing
     * file, is swallowed and yields whatever was read so far, which may be nothing.
     */
    private static String readFile(File file) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            try {
                while (null != (line = reader.readLine())) {
                    sb.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Some hooks are shared between method names: addAccount and addAccountAsUser share the
     * dispatching hook, removeAccount and removeAccountAsUser share one hook, and so do the two
     * confirmCredentials names. The "addAcount" key is bound to the hook that reads the
     * six-argument form.
     */
    @Override
    protected void installHooks() {
        methodHooks.put("getPassword", new GetPasswordHook());
        methodHooks.put("getUserData", new GetUserDataHook());
        methodHooks.put("getAccounts", new GetAccountsHook());
        methodHooks.put("getAccountsAsUser", new GetAccountsAsUserHook());
        methodHooks.put("getAccountsForPackage", new GetAccountsForPackageHook());
        methodHooks.put("getAccountsByTypeForPackage", new GetAccountsByTypeForPackageHook());
        methodHooks.put("hasFeatures", new HasFeaturesHook());
        methodHooks.put("getAccountsByFeatures", new GetAccountsByFeaturesHook());
        methodHooks.put("addAccount", new AddAccountDispatchHook());
        methodHooks.put("addAcount", new AddAccountWithFeaturesHook());
        methodHooks.put("addAccountAsUser", new AddAccountDispatchHook());
        methodHooks.put("addAccountExplicitly", new AddAccountExplicitlyHook());
        methodHooks.put("removeAccount", new RemoveAccountHook());
        methodHooks.put("removeAccountAsUser", new RemoveAccountHook());
        methodHooks.put("removeAccountExplicitly", new RemoveAccountExplicitlyHook());
        methodHooks.put("invalidateAuthToken", new InvalidateAuthTokenHook());
        methodHooks.put("peekAuthToken", new PeekAuthTokenHook());
        methodHooks.put("setAuthToken", new SetAuthTokenHook());
        methodHooks.put("setPassword", new SetPasswordHook());
        methodHooks.put("clearPassword", new ClearPasswordHook());
        methodHooks.put("setUserData", new SetUserDataHook());
        methodHooks.put("getAuthToken", new GetAuthTokenHook());
        methodHooks.put("getAuthTokenLabel", new GetAuthTokenLabelHook());
        methodHooks.put("updateCredentials", new UpdateCredentialsHook());
        methodHooks.put("editProperties", new EditPropertiesHook());
        methodHooks.put("confirmCredentials", new ConfirmCredentialsHook());
        methodHooks.put("confirmCredentialsAsUser", new ConfirmCredentialsHook());
        methodHooks.put("accountAuthenticated", new AccountAuthenticatedHook());
        methodHooks.put("renameAccount", new RenameAccountHook());
        methodHooks.put("getPreviousName", new GetPreviousNameHook());
        methodHooks.put("getAuthenticatorTypes", new AuthenticatorTypesHook());
    }

    /**
     * Unlike the other hooks, this one works after the service has answered. It keeps only the
     * authenticator descriptions that SandboxBlockRules does not hide. A type is passed to the
     * rule as system when the proxy's own type list lacks it.
     */
    private class AuthenticatorTypesHook extends MethodHook {
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object res, Context hostContext) {

            if (res instanceof AuthenticatorDescription[]) {
                // Because the kept entries are collected in a HashSet, the returned array need not
                // follow the service's order.
                Set<AuthenticatorDescription> userTypes = new HashSet<>();
                AuthenticatorDescription[] initialTypes = AccountManagerProxy.getInstance().getAuthenticatorTypes();
                Set<String> initialTypeIds = new HashSet<>();
                for (AuthenticatorDescription desc : initialTypes) {
                    initialTypeIds.add(desc.type);
                }
                for (AuthenticatorDescription desc : (AuthenticatorDescription[]) res) {
                    // Example: if the proxy reports only type A and the service returns A and B, A
                    // is checked with isSys false and B with isSys true.
                    boolean isSys = !initialTypeIds.contains(desc.type);
                    if (SandboxBlockRules.shouldHidePackage(desc.type, isSys)) {
                        continue;
                    }
                    userTypes.add(desc);
                }
                res = userTypes.toArray(new AuthenticatorDescription[0]);
            }

            // A result that is not an AuthenticatorDescription array skips the filter and is
            // passed on unchanged.
            return super.afterInvoke(receiver, method, args, res, hostContext);
        }
    }

    /**
     * Answered from the proxy only for accounts it holds; other accounts go to the base handling.
     * The hasAccount and hasAccountType hooks below follow the same split.
     */
    private static class GetPreviousNameHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            if (proxy.hasAccount(account)) {
                storeResult(proxy.getPreviousName(account));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class RenameAccountHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String newName = (String) args[2];
            if (proxy.hasAccount(account)) {
                // The proxy replies through the response, so the direct result is null.
                proxy.renameAccount(response, account, newName);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * The proxy's return value becomes the stored result, unlike the response-based hooks, which
     * store null.
     */
    private static class AccountAuthenticatedHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            if (proxy.hasAccount(account)) {
                storeResult(proxy.accountAuthenticated(account));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * args[3] is unboxed to boolean, so a null there throws before the account is checked. The
     * same holds for every hook here that casts an argument to boolean.
     */
    private static class ConfirmCredentialsHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            Bundle extra = (Bundle) args[2];
            boolean expect = (Boolean) args[3];
            if (proxy.hasAccount(account)) {
                proxy.confirmCredentials(response, account, extra, expect);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Routed by account type rather than by account: the second argument is matched with
     * hasAccountType.
     */
    private static class EditPropertiesHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String addrType = (String) args[1];
            boolean expect = (Boolean) args[2];
            if (proxy.hasAccountType(addrType)) {
                proxy.editProperties(response, addrType, expect);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Reads five arguments in fixed positions and hands them to the proxy unchanged. The proxy
     * reports back through the response.
     */
    private static class UpdateCredentialsHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String authTokenType = (String) args[2];
            boolean expectActivityLaunch = (boolean) args[3];
            Bundle bundle = (Bundle) args[4];
            if (proxy.hasAccount(account)) {
                proxy.updateCredentials(response, account, authTokenType, expectActivityLaunch, bundle);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Keyed on the type string in args[1]; the third string is passed through as it is.
     */
    private static class GetAuthTokenLabelHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String addrType = (String) args[1];
            String label = (String) args[2];
            if (proxy.hasAccountType(addrType)) {
                proxy.getAuthTokenLabel(response, addrType, label);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * All six positional arguments are read before the check. A shorter args array therefore
     * throws ArrayIndexOutOfBoundsException even for accounts the proxy does not hold.
     */
    private static class GetAuthTokenHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String authTokenType = (String) args[2];
            boolean notifyOnAuthFailure = (boolean) args[3];
            boolean expectActivityLaunch = (boolean) args[4];
            Bundle bundle = (Bundle) args[5];
            if (proxy.hasAccount(account)) {
                proxy.getAuthToken(response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, bundle);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * The key and value are written to the proxy's copy of the account, and the call yields null.
     */
    private static class SetUserDataHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            String key = (String) args[1];
            String value = (String) args[2];
            if (proxy.hasAccount(account)) {
                proxy.setUserData(account, key, value);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Clears the password the proxy holds for the account and stores null.
     */
    private static class ClearPasswordHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            if (proxy.hasAccount(account)) {
                proxy.clearPassword(account);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class SetPasswordHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            String password = (String) args[1];
            if (proxy.hasAccount(account)) {
                proxy.setPassword(account, password);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * The two strings go to proxy.setAuthToken in the order they were received.
     */
    private static class SetAuthTokenHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            String addrType = (String) args[1];
            String newAddrType = (String) args[2];
            if (proxy.hasAccount(account)) {
                proxy.setAuthToken(account, addrType, newAddrType);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * For accounts the proxy holds, the result is proxy.peekAuthToken's value for the given type
     * string.
     */
    private static class PeekAuthTokenHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            String addrType = (String) args[1];
            if (proxy.hasAccount(account)) {
                storeResult(proxy.peekAuthToken(account, addrType));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class InvalidateAuthTokenHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            String addrType = (String) args[0];
            String newAddrType = (String) args[1];
            // The call is taken over only when the first string is a type the proxy knows.
            if (proxy.hasAccountType(addrType)) {
                proxy.invalidateAuthToken(addrType, newAddrType);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * proxy.removeAccountExplicitly's return value is stored directly as the call's result.
     */
    private static class RemoveAccountExplicitlyHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            if (proxy.hasAccount(account)) {
                storeResult(proxy.removeAccountExplicitly(account));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class RemoveAccountHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            // Before API 22 the flag is not read from args and stays true; from API 22 on, args[2]
            // supplies it.
            boolean expect = true;
            if (Build.VERSION.SDK_INT >= 22) {
                expect = (boolean) args[2];
            }
            if (proxy.hasAccount(account)) {
                proxy.removeAccount(response, account, expect);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * The proxy is used only for an account it already reports through hasAccount; any other
     * account goes to the base handling.
     */
    private static class AddAccountExplicitlyHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            Account account = (Account) args[0];
            String email = (String) args[1];
            Bundle bundle = (Bundle) args[2];
            if (proxy.hasAccount(account)) {
                storeResult(proxy.addAccountExplicitly(account, email, bundle));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Reads the six-argument layout: a response, a string matched with hasAccountType, a token
     * type, a feature array, a boolean and an options bundle.
     */
    private static class AddAccountWithFeaturesHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String email = (String) args[1];
            String authTokenType = (String) args[2];
            String[] requiredFeatures = (String[]) args[3];
            boolean expedite = (Boolean) args[4];
            Bundle addAccountOptions = (Bundle) args[5];
            if (proxy.hasAccountType(email)) {
                proxy.addAccountByType(response, email, authTokenType, requiredFeatures, expedite, addAccountOptions);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class AddAccountDispatchHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // The two branches read different argument layouts. Below API 18 it is the
            // three-argument account, string and bundle form, handled like addAccountExplicitly.
            // From API 18 on it is the six-argument form that AddAccountWithFeaturesHook also
            // reads.
            if (Build.VERSION.SDK_INT < 18) {
                AccountManagerProxy proxy = AccountManagerProxy.getInstance();
                Account account = (Account) args[0];
                String email = (String) args[1];
                Bundle bundle = (Bundle) args[2];
                if (proxy.hasAccount(account)) {
                    storeResult(proxy.addAccountExplicitly(account, email, bundle));
                    return true;
                }
            } else {
                AccountManagerProxy proxy = AccountManagerProxy.getInstance();
                IAccountManagerResponse response = (IAccountManagerResponse) args[0];
                String email = (String) args[1];
                String authTokenType = (String) args[2];
                String[] requiredFeatures = (String[]) args[3];
                boolean expedite = (Boolean) args[4];
                Bundle addAccountOptions = (Bundle) args[5];
                if (proxy.hasAccountType(email)) {
                    proxy.addAccountByType(response, email, authTokenType, requiredFeatures, expedite, addAccountOptions);
                    storeResult(null);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class GetAccountsByFeaturesHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // The instanceof checks stop other signatures from being misread. When they fail, args
            // is left as it is and the base handling runs.
            if (null != args && args.length > 2 && args[0] instanceof IAccountManagerResponse
                    && args[1] instanceof String && args[2] instanceof String[]) {
                AccountManagerProxy proxy = AccountManagerProxy.getInstance();
                IAccountManagerResponse response = (IAccountManagerResponse) args[0];
                String email = (String) args[1];
                String[] requiredFeatures = (String[]) args[2];
                if (proxy.hasAccountType(email)) {
                    proxy.getAccountsByFeatures(response, email, requiredFeatures);
                    storeResult(null);
                    return true;
                } else if (Build.VERSION.SDK_INT >= 23 && args.length > 3 && args[3] instanceof String) {
                    args[3] = hostContext.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class HasFeaturesHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Same shape as GetAccountsByFeaturesHook, but keyed on the Account in args[1] instead
            // of a type string.
            if (null != args && args.length > 2 && args[0] instanceof IAccountManagerResponse
                    && args[1] instanceof Account && args[2] instanceof String[]) {
                AccountManagerProxy proxy = AccountManagerProxy.getInstance();
                IAccountManagerResponse response = (IAccountManagerResponse) args[0];
                Account account = (Account) args[1];
                String[] requiredFeatures = (String[]) args[2];
                if (proxy.hasAccount(account)) {
                    proxy.hasFeatures(response, account, requiredFeatures);
                    storeResult(null);
                    return true;
                } else if (Build.VERSION.SDK_INT >= 23 && args.length > 3 && args[3] instanceof String) {
                    args[3] = hostContext.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class GetAccountsByTypeForPackageHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (null != args && args.length > 1) {
                AccountManagerProxy proxy = AccountManagerProxy.getInstance();
                String addrType = (String) args[0];
                // A null type is also answered by the proxy, through getAccountsByType(null).
                if (null == addrType || proxy.hasAccountType(addrType)) {
                    storeResult(proxy.getAccountsByType(addrType));
                    return true;
                } else {
                    // Below API 23, a type the proxy lacks gets an empty array without going
                    // further. From API 23 on, args[2] is set to the host's package name when it
                    // is a String, and the base handling runs.
                    if (Build.VERSION.SDK_INT < 23) {
                        storeResult(new Account[0]);
                        return true;
                    }

                    if (args.length > 2 && args[2] instanceof String) {
                        args[2] = hostContext.getPackageName();
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Ignores args entirely and always answers with the proxy's getAccountsByType result for a
     * null type.
     */
    private static class GetAccountsForPackageHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            AccountManagerProxy proxy = AccountManagerProxy.getInstance();
            storeResult(proxy.getAccountsByType((String) null));
            return true;
        }
    }

    /**
     * With a non-empty args array this hook always stores a result and returns true. Only an empty
     * or null args array reaches the base handling.
     */
    private static class GetAccountsAsUserHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (null != args && args.length > 0) {
                // When the flag is set and the requested type is exactly "com.google", the answer
                // is a one-element array holding the generated name, and the proxy is not asked.
                if (ServiceConnectionManager.shouldFakeGoogleAccount()) {
                    if (args[0] instanceof String
                            && TextUtils.equals((CharSequence) args[0], "com.google")) {
                        MyLog.w("<getAccountsAsUser> add fake google account ... %s", fakeAccountName);
                        storeResult(new Account[]{
                                new Account(fakeAccountName, "com.google"),
                        });
                        return true;
                    }
                }
                // A first argument that is not a String, including null, lists the proxy's
                // accounts for a null type.
                String addrType = null;
                if (args[0] instanceof String) {
                    addrType = (String) args[0];
                }
                AccountWrapper[] res = AccountManagerProxy.getInstance().getAccountWrappers(addrType);
                List<Account> list = new ArrayList<>();
                // Example: for wrappers (x, T1, system) and (y, T2, not system), only Account(y,
                // T2) is returned if the rules hide the first.
                for (AccountWrapper accountWrapper : res) {
                    // not show sys account
                    if (SandboxBlockRules.shouldHidePackage(accountWrapper.type, accountWrapper.isSystem)) {
                        continue;
                    }
                    list.add(new Account(accountWrapper.name, accountWrapper.type));
                }
                // If every wrapper is hidden, the result is a zero-length array, not null.
                storeResult(list.toArray(new Account[list.size()]));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Same steps as GetAccountsAsUserHook; only the log text differs.
     */
    private static class GetAccountsHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (null != args && args.length > 0) {
                if (ServiceConnectionManager.shouldFakeGoogleAccount()) {
                    if (args[0] instanceof String
                            && TextUtils.equals((CharSequence) args[0], "com.google")) {
                        MyLog.w("<getAccounts> add fake google account ... %s", fakeAccountName);
                        storeResult(new Account[]{
                                new Account(fakeAccountName, "com.google"),
                        });
                        return true;
                    }
                }

                String addrType = null;
                if (args[0] instanceof String) {
                    addrType = (String) args[0];
                }
                AccountWrapper[] res = AccountManagerProxy.getInstance().getAccountWrappers(addrType);
                List<Account> list = new ArrayList<>();
                for (AccountWrapper accountWrapper : res) {
                    // not show sys account
                    if (SandboxBlockRules.shouldHidePackage(accountWrapper.type, accountWrapper.isSystem)) {
                        continue;
                    }
                    list.add(new Account(accountWrapper.name, accountWrapper.type));
                }
                storeResult(list.toArray(new Account[list.size()]));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class GetUserDataHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Answered from proxy.getUserData with the account and the key string, only when the
            // proxy knows the account.
            if (null != args && args.length > 1 && args[0] instanceof Account
                    && args[1] instanceof String) {
                AccountManagerProxy proxy = AccountManagerProxy.getInstance();
                Account account = (Account) args[0];
                String key = (String) args[1];
                if (proxy.hasAccount(account)) {
                    storeResult(proxy.getUserData(account, key));
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Without a leading Account argument, or for an account the proxy lacks, the base handling
     * runs.
     */
    private static class GetPasswordHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (null != args && args.length > 0 && args[0] instanceof Account) {
                AccountManagerProxy proxy = AccountManagerProxy.getInstance();
                Account account = (Account) args[0];
                if (proxy.hasAccount(account)) {
                    storeResult(proxy.getPassword(account));
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }
}
