/*
 * Parses one command line into a type code and the arguments that type needs, splitting it on
 * whitespace. The first word selects the type, and that type then reads only as many further words
 * as it needs. The words come in a fixed order: session id, request id, event reference, then a
 * durable id or a payload. A missing word is reported as an EnsRigException that carries the whole
 * line.
 */
package com.meltatra.ens.test;

import java.util.StringTokenizer;

public class EnsRigCommand {

    static final int LOGIN = 1;

    static final int SUBSCRIBE = 2;

    static final int UNSUBSCRIBE = 3;

    static final int PUBLISH = 4;

    static final int LOGOUT = 5;

    static final int EXIT = 6;

    static final int HELP = 7;

    static final int SUBSCRIBE_R = 8;

    static final int PUBLISH_R = 9;

    public int type;

    public String sid;

    public String rid;

    public String eventRef;

    public String payload;

    public String renlId;


    static EnsRigCommand parse(String s) throws EnsRigException {
        StringTokenizer toks;
        EnsRigCommand cmd = new EnsRigCommand();

        toks = new StringTokenizer(s);

        try {
            String cmdName = toks.nextToken();

            // Matching is by prefix, so a word such as "login" or "logixyz" both select login, but
            // exit must be spelled exactly.
            if (cmdName.startsWith("logi")) {
                cmd.type = EnsRigCommand.LOGIN;
            }
            else if (cmdName.startsWith("logo")) {
                cmd.type = EnsRigCommand.LOGOUT;
            }
            else if (cmdName.startsWith("subs")) {
                cmd.type = EnsRigCommand.SUBSCRIBE;
            }
            else if (cmdName.startsWith("rsub")) {
                cmd.type = EnsRigCommand.SUBSCRIBE_R;
            }
            else if (cmdName.startsWith("ntfy") || cmdName.startsWith("publ")) {
                cmd.type = EnsRigCommand.PUBLISH;
            }
            else if (cmdName.startsWith("unsu")) {
                cmd.type = EnsRigCommand.UNSUBSCRIBE;
            }
            else if (cmdName.startsWith("help")) {
                // Help needs no arguments, so any words after it are ignored.
                cmd.type = EnsRigCommand.HELP;
                return cmd;
            }
            else if (cmdName.equals("exit")) {
                cmd.type = EnsRigCommand.EXIT;
                return cmd;
            }
            else {
                throw new EnsRigException(
                    "unrecognized command name : " + cmdName);
            }

            //
            // retrieve session id
            //
            cmd.sid = toks.nextToken();
            // Login and logout take only a session id; any later words are ignored.
            if (cmd.type == EnsRigCommand.LOGIN
                || cmd.type == EnsRigCommand.LOGOUT) {
                return cmd;
            }

            //
            // retrieve request id
            //
            cmd.rid = toks.nextToken();

            //
            // retrieve event reference
            //
            cmd.eventRef = toks.nextToken();
            // Subscribe and unsubscribe stop after the event reference. Publish reads its payload
            // by switching the tokenizer's delimiters, so the payload keeps its inner spaces and
            // the blank before it.
            if (cmd.type == EnsRigCommand.SUBSCRIBE
                || cmd.type == EnsRigCommand.UNSUBSCRIBE) {
                return cmd;
            }
            else if (cmd.type == EnsRigCommand.SUBSCRIBE_R) {
                cmd.renlId = toks.nextToken();
                return cmd;
            }
            //
            // get payload
            //
            cmd.payload = toks.nextToken("&*#@@#W#&*^#");

        }
        catch (Exception e) {
            // A missing word raises NoSuchElementException from the tokenizer; it is printed here
            // and replaced by an EnsRigException holding the full line.
            e.printStackTrace();
            throw new EnsRigException("invalid command line : " + s);
        }

        return cmd;

    }
}
