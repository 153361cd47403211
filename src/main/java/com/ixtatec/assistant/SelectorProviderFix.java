package com.ixtatec.assistant;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.nio.channels.Channel;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

public class SelectorProviderFix {

    /**
     * Only acts on API 21. The system provider is captured before the replacement is installed, so
     * the delegate forwards to the original rather than to itself.
     */
    public static void installSelectorProviderFix() {
        if (Build.VERSION.SDK_INT == 21) {
            DelegatingSelectorProvider.systemProvider = SelectorProvider.provider();
            com.melvabex.sandbox.r.java.nio.channels.spi.SelectorProvider.provider.set(new DelegatingSelectorProvider());
        }
    }

    /**
     * Forwards every channel factory to the captured system provider. Only openSelector wraps its
     * result, so selectors report this provider.
     */
    public static class DelegatingSelectorProvider extends SelectorProvider {
        private static SelectorProvider systemProvider;

        @Override
        public Channel inheritedChannel() throws IOException {
            return systemProvider.inheritedChannel();
        }

        @Override
        public DatagramChannel openDatagramChannel() throws IOException {
            return systemProvider.openDatagramChannel();
        }

        @Override
        @TargetApi(24)
        public DatagramChannel openDatagramChannel(ProtocolFamily protocolFamily) throws IOException {
            return systemProvider.openDatagramChannel(protocolFamily);
        }

        @Override
        public Pipe openPipe() throws IOException {
            return systemProvider.openPipe();
        }

        @Override
        public AbstractSelector openSelector() throws IOException {
            // Wrapping here makes each new selector's provider() this class, while the work is
            // done by the system selector.
            return new DelegatingSelector(this, systemProvider.openSelector());
        }

        @Override
        public ServerSocketChannel openServerSocketChannel() throws IOException {
            return systemProvider.openServerSocketChannel();
        }

        @Override
        public SocketChannel openSocketChannel() throws IOException {
            return systemProvider.openSocketChannel();
        }
    }

    public static class DelegatingSelector extends AbstractSelector {
        private Selector delegateSelector;

        public DelegatingSelector(SelectorProvider selectorProvider, Selector selector) {
            super(selectorProvider);
            this.delegateSelector = selector;
        }

        @Override
        protected void implCloseSelector() throws IOException {
            this.delegateSelector.close();
        }

        @Override
        public Set<SelectionKey> keys() {
            return this.delegateSelector.keys();
        }

        @Override
        protected SelectionKey register(AbstractSelectableChannel channel, int i, Object o) {
            // Registration is forwarded by invoking the delegate's protected register, so keys
            // belong to the delegate selector.
            return com.melvabex.sandbox.r.java.nio.channels.spi.AbstractSelector.register.invoke(
                    this.delegateSelector, channel, i, o);
        }

        @Override
        public int select() throws IOException {
            return this.delegateSelector.select();
        }

        @Override
        public int select(long l) throws IOException {
            return this.delegateSelector.select(l);
        }

        @Override
        public int selectNow() throws IOException {
            return this.delegateSelector.selectNow();
        }

        @Override
        public Set<SelectionKey> selectedKeys() {
            return this.delegateSelector.selectedKeys();
        }

        /**
         * A ClosedSelectorException is rethrown. Any other throwable is swallowed and this wrapper
         * is returned in place of the delegate.
         */
        @Override
        public Selector wakeup() {
            Selector selector = this;
            try {
                selector = this.delegateSelector.wakeup();
            } catch (ClosedSelectorException e) {
                throw e;
            } catch (Throwable th) {

            }
            return selector;
        }
    }
}
