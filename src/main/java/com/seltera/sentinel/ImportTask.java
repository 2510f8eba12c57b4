/*
 * Imports a site and cell list off the main thread: it reads the URI's bytes, decodes them to
 * text, parses an ActiveSession and composes a status message. Every outcome, including an empty
 * file or any exception, is posted back through uiHandler as a separate task, so this class never
 * touches views itself.
 */
package com.seltera.sentinel;

import android.net.Uri;

class ImportTask implements Runnable {
    final MainActivity activity;

    final Uri uri;

    final String sourceName;

    ImportTask(MainActivity activity, Uri uri, String sourceName)
    {
        this.activity = activity;
        this.uri = uri;
        this.sourceName = sourceName;
    }

    @Override
    public void run() {
        // 读盘、解码、解析都在后台线程做，post 回主线程只用来碰 UI。
        try {
            byte[] data = activity.readUriBytes(uri);
            // An empty file stops here before decoding, so parse never receives empty text.
            if (data.length == 0) {
                activity.uiHandler.post(new EmptyFileToast(this));
                return;
            }
            String text = activity.decodeBytes(data);
            ActiveSession session = ActiveSession.parse(text, sourceName);
            // 状态文字的拼装也放这里——它只依赖 session，本身不碰 UI，拼好再 post。
            StringBuilder message = new StringBuilder();
            message.append(sourceName.isEmpty() ? "工参" : sourceName)
                   .append("：").append(session.distinctIdCount()).append(" 站 / ").append(session.sites.size()).append(" 小区");
            if (session.gcjConverted > 0) {
                message.append("，").append(session.gcjConverted).append(" 条 GCJ-02 已换算到 WGS-84");
            }
            if (!session.messages.isEmpty()) {
                message.append("\n").append(session.messages.size()).append(" 条提示：");
                // At most three warnings are listed; five warnings, for example, print the count
                // 5, three lines, then a final ellipsis line.
                for (int i = 0; i < Math.min(3, session.messages.size()); i++) {
                    message.append("\n· ").append((String) session.messages.get(i));
                }
                if (session.messages.size() > 3) message.append("\n· …");
            }
            // hasFeature runs only for a non-empty session. An empty session adds neither the
            // cache location nor the not-saved notice.
            if (!session.isEmpty() && activity.hasFeature(text)) {
                message.append("\n").append(WorkbookStore.describeLocation());
            } else if (!session.isEmpty()) {
                // 工参没写进缓存，提示下次启动要重新导入。
                message.append("\n（工参没能存下来，下次启动需要重新导入）");
            }
            String messageText = message.toString();
            // 所有 UI 操作（toast / 调整状态 / 切页）委托回主线程。
            activity.uiHandler.post(new PaymentSuccessTask(this, session, messageText));
        } catch (Throwable err) {
            // Catching Throwable covers read, decode and parse failures alike, and the error is
            // reported back on the main thread.
            activity.uiHandler.post(new ReadErrorToastTask(this, err));
        }
    }
}
