package io.lettuce.core.protocol;

import java.util.List;

import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce7_0.WeaveConf;

/**
 * CommandArgs에 weaving을 한다.
 * 명령의 인자를 sql step의 파라미터 문자열로 만든다.
 *
 */
@Weaving
public class CommandArgs<K, V> {

    List<?> singularArguments;

    /**
     * The first trace_redis_lettuce_args_count arguments as Lettuce prints them, joined by ",".
     * Keys and values (key<...>, value<...>) are user data: each goes through cutRedisParam as a
     * double-quoted string, so trace_redis_lettuce_args_length bounds it.
     */
    public String extractAllParams() {
        StringBuilder sb = new StringBuilder();
        int count = Math.min(singularArguments.size(), WeaveConf.trace_redis_lettuce_args_count);

        for (int i = 0; i < count; i++) {
            String arg = String.valueOf(singularArguments.get(i));
            if ((arg.startsWith("key<") || arg.startsWith("value<")) && arg.endsWith(">")) {
                arg = WeaveConf.cutRedisParam("\"" + arg.substring(arg.indexOf('<') + 1, arg.length() - 1) + "\"");
            }
            if (i > 0) {
                sb.append(',');
            }
            sb.append(arg);
        }

        return sb.toString();
    }
}
