%% Stand-in, not the real plugin: a small RabbitMQ plugin (no registry serves the real one) that
%% registers exchange type x-delayed-message. It holds each message for its x-delay header's
%% milliseconds, then routes it by routing key as a direct exchange. setup.sh builds and enables it.
-module(rabbit_delayed_stub).
-behaviour(rabbit_exchange_type).
-include_lib("rabbit_common/include/rabbit.hrl").
-include_lib("rabbit_common/include/rabbit_framing.hrl").
-export([description/0, serialise_events/0, route/2, validate/1, validate_binding/2, create/2,
         delete/3, policy_changed/2, add_binding/3, remove_bindings/3,
         assert_args_equivalence/2, info/1, info/2]).
-rabbit_boot_step({?MODULE, [{description, "exchange type x-delayed-message"},
                             {mfa, {rabbit_registry, register,
                                    [exchange, <<"x-delayed-message">>, ?MODULE]}},
                             {requires, rabbit_registry},
                             {enables, kernel_ready}]}).

description() -> [{description, <<"Holds each message for x-delay ms, then routes it as direct">>}].
serialise_events() -> false.

route(X, Delivery = #delivery{message = #basic_message{content = Content}}) ->
    #content{properties = #'P_basic'{headers = Headers}} =
        rabbit_binary_parser:ensure_content_decoded(Content),
    Delay = case is_list(Headers) andalso lists:keyfind(<<"x-delay">>, 1, Headers) of
                {_, _, D} when is_integer(D), D > 0 -> D;
                _ -> 0
            end,
    spawn(fun() ->
                  timer:sleep(Delay),
                  Queues = rabbit_amqqueue:lookup(rabbit_exchange_type_direct:route(X, Delivery)),
                  rabbit_queue_type:deliver(Queues, Delivery#delivery{confirm = false, flow = noflow},
                                            stateless)
          end),
    [].

validate(_X) -> ok.
validate_binding(_X, _B) -> ok.
create(_Tx, _X) -> ok.
delete(_Tx, _X, _Bs) -> ok.
policy_changed(_X1, _X2) -> ok.
add_binding(_Tx, _X, _B) -> ok.
remove_bindings(_Tx, _X, _Bs) -> ok.
assert_args_equivalence(X, Args) -> rabbit_exchange:assert_args_equivalence(X, Args).
info(_X) -> [].
info(_X, _Items) -> [].
